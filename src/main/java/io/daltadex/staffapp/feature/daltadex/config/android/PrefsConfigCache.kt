/*
 * Persists a single CachedConfig in a private SharedPreferences file, each field under its own
 * key, so every save overwrites the previous entry. Loading treats a missing body as no cache at
 * all. The other fields fall back to an empty query key, a null ETag and zero timestamp and TTL.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import android.content.Context
import android.content.SharedPreferences
import io.daltadex.staffapp.feature.daltadex.config.CachedConfig
import io.daltadex.staffapp.feature.daltadex.config.ConfigCache

/** Android [ConfigCache] поверх `SharedPreferences`.
 *  Один слот `daltadex_config`: { query_key, body, etag, fetched_at_ms, ttl_sec }. */
internal class PrefsConfigCache(context: Context) : ConfigCache {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(): CachedConfig? {
        // The body acts as the presence marker; without it the other keys are ignored.
        val body = prefs.getString(BODY, null) ?: return null
        return CachedConfig(
            queryKey = prefs.getString(KEY, null).orEmpty(),
            body = body,
            etag = prefs.getString(ETAG, null),
            fetchedAtMs = prefs.getLong(FETCHED_AT, 0L),
            ttlSec = prefs.getLong(TTL, 0L),
        )
    }

    override fun save(config: CachedConfig) {
        // apply updates memory at once, so the next load sees it, and writes to disk
        // asynchronously; a null ETag removes the stored one.
        prefs.edit()
            .putString(KEY, config.queryKey)
            .putString(BODY, config.body)
            .putString(ETAG, config.etag)
            .putLong(FETCHED_AT, config.fetchedAtMs)
            .putLong(TTL, config.ttlSec)
            .apply()
    }

    private companion object {
        /**
         * Renaming the file or any key below leaves previously saved data unreadable.
         */
        const val PREFS = "daltadex_config"
        const val KEY = "query_key"
        const val BODY = "body"
        const val ETAG = "etag"
        const val FETCHED_AT = "fetched_at_ms"
        const val TTL = "ttl_sec"
    }
}
