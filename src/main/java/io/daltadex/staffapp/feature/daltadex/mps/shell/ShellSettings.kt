package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.content.Context
import android.content.SharedPreferences

/** Демо-тумблеры шелла — prefs `mps_shell`. */
class ShellSettings(context: Context) {

    /**
     * These strings are the stored key names. Renaming one orphans the saved value, and reads fall
     * back to the default.
     */
    private companion object {
        /** fakeEngine — фейковый движок (по умолчанию включён). */
        const val KEY_FAKE = "fakeEngine"
        /** serverConfig — конфиг с сервера (по умолчанию выключен). */
        const val KEY_SERVER_CONFIG = "serverConfig"
        /** soundEnabled — звук (по умолчанию выключен). */
        const val KEY_SOUND = "soundEnabled"
        /** featureEnabled — фича включена (по умолчанию да). */
        const val KEY_ENABLED = "featureEnabled"
    }

    /**
     * Defaults are applied at read time, not written. Until a setter runs, fakeEngine and
     * featureEnabled read true.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("mps_shell", Context.MODE_PRIVATE)

    var fakeEngine: Boolean
        get() = prefs.getBoolean(KEY_FAKE, true)
        set(value) {
            // apply() updates memory at once, so the getter sees the new value. The disk write
            // finishes later.
            prefs.edit().putBoolean(KEY_FAKE, value).apply()
        }

    var serverConfig: Boolean
        get() = prefs.getBoolean(KEY_SERVER_CONFIG, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SERVER_CONFIG, value).apply()
        }

    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SOUND, value).apply()
        }

    var featureEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    /** Дебаг-флаг имитации устаревших данных; в prefs не хранится. */
    @Volatile
    var simulateStale: Boolean = false
}
