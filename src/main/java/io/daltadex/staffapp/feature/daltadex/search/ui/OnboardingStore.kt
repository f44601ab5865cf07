package io.daltadex.staffapp.feature.daltadex.search.ui

/** Storage for the “onboarding shown” flag. */
interface OnboardingStore {
    fun isCompleted(): Boolean

    /**
     * Sets the flag that isCompleted reports.
     */
    fun markCompleted()
}
