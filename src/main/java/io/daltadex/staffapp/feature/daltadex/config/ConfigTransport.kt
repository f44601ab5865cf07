/*
 * Network port that fetches config for a DeviceQuery, sending the cached ETag so the server can
 * answer 304.
 */
package io.daltadex.staffapp.feature.daltadex.config

interface ConfigTransport {
    suspend fun fetch(
        query: DeviceQuery,
        etag: String?,
    ): ConfigResponse
}
