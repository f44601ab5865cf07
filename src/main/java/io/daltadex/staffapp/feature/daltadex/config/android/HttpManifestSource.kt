/*
 * Adapts HttpGet to ManifestSource by requesting the manifest endpoint and mapping the outcome
 * onto ManifestResponse. Only a 200 whose body ModelManifest.parse accepts becomes Found, and 404
 * becomes NotFound. Other statuses, unparsable bodies and IOExceptions all become Failed with a
 * short reason text.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.staffapp.feature.daltadex.config.ManifestResponse
import io.daltadex.staffapp.feature.daltadex.config.ManifestSource
import io.daltadex.staffapp.feature.daltadex.config.ModelManifest
import java.io.IOException

/**
 * [ManifestSource] поверх [HttpGet]: `GET /v1/models/manifest?
 * platform&sdk_version&task_id&version`. 200 + тело = манифест; 404 = [ManifestResponse.NotFound].
 */
internal class HttpManifestSource(
    baseUrl: String,
    token: suspend () -> String?,
    private val taskId: String = "digit_search",
    timeoutMs: Int = HttpGet.DEFAULT_TIMEOUT_MS,
) : ManifestSource {

    private val http = HttpGet(baseUrl, token, timeoutMs)

    /**
     * A null version is left out of the query string by HttpGet's null filter.
     */
    override suspend fun fetch(version: String?, sdkVersion: String): ManifestResponse = try {
        val r = http.get(
            path = "/v1/models/manifest",
            query = mapOf("platform" to "android", "sdk_version" to sdkVersion, "task_id" to taskId, "version" to version),
        )
        when (r.status) {
            HttpGet.HTTP_OK -> ModelManifest.parse(r.body)?.let { ManifestResponse.Found(it) }
                ?: ManifestResponse.Failed("Ответ не является манифестом")
            // No extra headers are passed, so 304 and every other status fall to the generic
            // Failed branch.
            HttpGet.HTTP_NOT_FOUND -> ManifestResponse.NotFound
            else -> ManifestResponse.Failed("HTTP ${r.status}")
        }
    } catch (e: IOException) {
        // Without a message the exception's class name is used, e.g. "SocketTimeoutException".
        ManifestResponse.Failed(e.message ?: e.javaClass.simpleName)
    }
}
