/*
 * Storage port for the last accepted configuration response and its ETag.
 */
package io.daltadex.staffapp.feature.daltadex.config

/** Хранилище `CachedConfig`. */
interface ConfigCache {
    fun load(): CachedConfig?

    fun save(config: CachedConfig)
}
