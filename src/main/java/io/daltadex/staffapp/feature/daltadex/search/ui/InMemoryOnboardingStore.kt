/*
 * Keeps the onboarding flag only for this instance's lifetime, starting from the constructor
 * value.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

/** Хранилище флага онбординга в памяти. */
class InMemoryOnboardingStore(
    private var completed: Boolean = false,
) : OnboardingStore {
    override val isCompleted: Boolean get() = completed

    /**
     * Repeat calls change nothing, and no method resets the flag.
     */
    override fun markCompleted() {
        completed = true
    }
}
