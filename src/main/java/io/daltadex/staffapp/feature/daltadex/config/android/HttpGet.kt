/*
 * Performs one blocking HTTP GET on the IO dispatcher and returns the status code, decoded body
 * text and ETag without interpreting them. The token supplier is awaited first, query values are
 * URL-encoded onto the trimmed base URL, and the connection is disconnected once it has been
 * opened, whatever the outcome. Statuses of 400 and above read the error stream, so callers still
 * receive the server's error body.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Общий минимальный HTTP-клиент GET для config на Java-API.
 * Используется [HttpManifestSource]. Transport-агностичен:
 * возвращает статус + тело + ETag, разбор JSON и решения — на вызывающей стороне.
 */
internal class HttpGet(
    private val baseUrl: String,
    private val token: suspend () -> String?,
    private val timeoutMs: Int,
) {
    class Response(val status: Int, val body: String, val etag: String?)

    /** [headers] — доп. заголовки запроса; параметры [query] со значением `null` не передаются. */
    suspend fun get(path: String, query: Map<String, String?>, headers: Map<String, String> = emptyMap()): Response {
        /**
         * The token supplier runs in the caller's coroutine context, before the switch to
         * Dispatchers.IO.
         */
        val authToken = token()
        return withContext(Dispatchers.IO) {
            // Entries with null values are dropped, and only values are encoded, not keys: {"a" to
            // "x y", "b" to null} gives "a=x+y".
            val qs = query.entries
                .filter { it.value != null }
                .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8.name())}" }
            // Trailing slashes on the base are stripped, so a base ending in "/" plus a path
            // starting with "/" yields one slash; "?" is appended even when no parameter survives.
            val url = URL("${baseUrl.trimEnd('/')}$path?$qs")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("Accept", "application/json")
                authToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                // Extra headers are set last, so one with the same name replaces the Accept or
                // Authorization value set above.
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                // Reading responseCode sends the request; connection or timeout IOExceptions
                // propagate to the caller.
                val status = conn.responseCode
                val stream = if (status >= HTTP_ERROR) conn.errorStream else conn.inputStream
                // A null stream yields an empty body, and bytes are decoded as UTF-8 whatever the
                // response charset.
                Response(status, stream?.use { it.readBytes().decodeToString() }.orEmpty(), conn.getHeaderField("ETag"))
            } finally {
                conn.disconnect()
            }
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 15000
        const val HTTP_ERROR = 400
        const val HTTP_NOT_FOUND = 404
        const val HTTP_NOT_MODIFIED = 304
        const val HTTP_OK = 200
    }
}
