/*
 * Turns SearchScreenActions.onboardingNext into a function object that can be handed on as a () ->
 * Unit callback.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions

private class OnboardingNextAction(
    private val actions: SearchScreenActions,
) : () -> Unit {
    override fun invoke() = actions.onboardingNext()
}
