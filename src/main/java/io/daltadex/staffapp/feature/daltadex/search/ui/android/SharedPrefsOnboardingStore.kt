/*
 * Persists onboarding completion as one boolean in a private SharedPreferences file. isCompleted
 * reads it on every access and defaults to false; markCompleted writes true asynchronously through
 * apply, and nothing here resets it.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.content.Context
import android.content.SharedPreferences

import io.daltadex.staffapp.feature.daltadex.search.ui.OnboardingStore

/** Одноразовый онбординг: флаг в SharedPreferences. */
internal class SharedPrefsOnboardingStore(context: Context) : OnboardingStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override val isCompleted: Boolean
        get() = prefs.getBoolean(KEY_COMPLETED, false)

    override fun markCompleted() {
        prefs.edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    private companion object {
        const val PREFS = "daltadex_search_ui"
        const val KEY_COMPLETED = "onboarding_completed"
    }
}
