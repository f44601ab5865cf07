package io.daltadex.staffapp.feature.daltadex.search.ui

/** Onboarding model; [illustration] is the page whose illustration is shown. */
data class OnboardingUi(
    val page: Int,
    val pageCount: Int,
    val step: UiText,
    val title: UiText,
    val text: UiText,
    val illustration: OnboardingPage,
    val isLast: Boolean,
)
