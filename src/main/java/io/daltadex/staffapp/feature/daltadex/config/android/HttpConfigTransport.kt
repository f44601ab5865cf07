/*
 * Fetches remote config through HttpGet, sending the device state as query parameters and an
 * optional ETag for a conditional request, then maps each outcome to a ConfigResponse so callers
 * get a result instead of a thrown IOException.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.staffapp.feature.daltadex.config.ConfigResponse
import io.daltadex.staffapp.feature.daltadex.config.ConfigTransport
import io.daltadex.staffapp.feature.daltadex.config.DeviceQuery

import java.io.IOException

/** Default [ConfigTransport]: GET <baseUrl>/v1/config with the supplied token. */
internal class HttpConfigTransport(
    baseUrl: String,
    token: suspend () -> String?,
    timeoutMs: Int = HttpGet.DEFAULT_TIMEOUT_MS,
) : ConfigTransport {

    private val http = HttpGet(baseUrl, token, timeoutMs)

    override suspend fun fetch(query: DeviceQuery, etag: String?): ConfigResponse {
        val params = mapOf(
            "store_id" to query.storeId,
            "platform" to query.platform,
            "app_version" to query.appVersion,
            "sdk_version" to query.sdkVersion,
            "device_model" to query.deviceModel,
            "device_id" to query.deviceId,
        )
        // A null etag sends no If-None-Match header, so the request is unconditional.
        val headers = etag?.let { mapOf("If-None-Match" to it) } ?: emptyMap()
        return try {
            val resp = http.get("/v1/config", params, headers)
            when (resp.status) {
                HttpGet.HTTP_OK -> ConfigResponse.Fresh(resp.body, resp.etag)
                HttpGet.HTTP_NOT_MODIFIED -> ConfigResponse.NotModified
                else -> ConfigResponse.Failed("HTTP ${resp.status}")
            }
        } catch (e: IOException) {
            // Network errors become Failed with the exception message, or the exception class name
            // when the message is null; any status other than 200 or 304, such as 500, becomes
            // Failed with "HTTP 500".
            ConfigResponse.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
