/*
 * Groups the search screen's dependencies in one object; the luma sampler defaults to
 * LumaSampler.NONE when omitted.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

class SearchPorts(
    val navigator: SearchNavigator,
    val camera: CameraPort,
    val haptics: HapticsPort,
    val sound: SoundPort,
    val onboarding: OnboardingStore,
    val luma: LumaSampler = LumaSampler.NONE,
)
