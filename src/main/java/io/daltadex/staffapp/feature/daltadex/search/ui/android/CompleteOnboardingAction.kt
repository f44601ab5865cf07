/*
 * Adapts SearchScreenActions.completeOnboarding into a no-argument function object that can be
 * passed as a () -> Unit callback.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions

private class CompleteOnboardingAction(
    private val actions: SearchScreenActions,
) : () -> Unit {
    override fun invoke() = actions.completeOnboarding()
}
