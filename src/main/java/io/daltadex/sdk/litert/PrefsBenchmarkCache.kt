/*
 * Keeps a single benchmark entry in private SharedPreferences, storing the key next to the encoded
 * DeviceBenchmark.
 */
package io.daltadex.sdk.litert

import android.content.Context
import android.content.SharedPreferences
import io.daltadex.sdk.core.BenchmarkCache
import io.daltadex.sdk.recognizer.DeviceBenchmark

/**
 * SharedPreferences-хранилище одной записи бенчмарка. Запись возвращается, только если
 * сохранённый ключ совпадает с запрошенным.
 */
class PrefsBenchmarkCache(context: Context) : BenchmarkCache {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(key: String): DeviceBenchmark? {
        // A missing or different stored key is a miss, so storing under a new key replaces the old
        // entry.
        if (prefs.getString(KEY, null) != key) return null
        return prefs.getString(VALUE, null)?.let { BenchmarkCache.decode(it) }
    }

    override fun store(key: String, value: DeviceBenchmark) {
        // Key and value go in one edit, and apply writes them asynchronously.
        prefs.edit().putString(KEY, key).putString(VALUE, BenchmarkCache.encode(value)).apply()
    }

    private companion object {
        const val PREFS = "daltadex_benchmark"
        const val KEY = "key"
        const val VALUE = "value"
    }
}
