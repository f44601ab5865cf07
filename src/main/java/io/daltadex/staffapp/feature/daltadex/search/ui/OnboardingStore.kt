package io.daltadex.staffapp.feature.daltadex.search.ui

/** Storage for the “onboarding shown” flag. */
interface OnboardingStore {
    val isCompleted: Boolean

    /**
     * Sets the flag that isCompleted reports.
     */
    fun markCompleted()
}
