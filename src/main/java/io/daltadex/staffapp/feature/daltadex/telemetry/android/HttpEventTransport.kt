/*
 * Uploads an event batch in a fixed sequence. send turns the batch into JSON, gzips it and rejects
 * it locally when it is too big. It then fetches a bearer token and runs a blocking POST on the IO
 * dispatcher. post configures the connection, streams the body and passes the status code to
 * response, which maps it to an UploadResponse variant. A 200 body is handed to parse. Network
 * IOExceptions become a RetryLater with no delay hint.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.android

import io.daltadex.staffapp.feature.daltadex.telemetry.BatchResultDto
import io.daltadex.staffapp.feature.daltadex.telemetry.EventBatch
import io.daltadex.staffapp.feature.daltadex.telemetry.EventTransport
import io.daltadex.staffapp.feature.daltadex.telemetry.UploadResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Production [EventTransport]: gzip-compresses the batch JSON and POSTs it to
 * `POST /v1/events:batch` with `Content-Encoding: gzip` and `Bearer` auth. The response is
 * mapped onto [UploadResponse].
 *
 * `HttpURLConnection` is used — the body is small (≤256 KiB compressed) and timeouts are
 * bounded.
 */
class HttpEventTransport(
    private val baseUrl: String,
    private val token: suspend () -> String?,
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
) : EventTransport {

    /**
     * The token is fetched before switching to the IO context; a null token sends the request
     * without an Authorization header.
     */
    override suspend fun send(batch: EventBatch): UploadResponse {
        val body = gzip(batch.toJson().encodeToByteArray())
        // Checked before any network work: JSON that compresses to 300 KiB returns TooLarge
        // without calling token().
        if (body.size > MAX_GZIP_BYTES) return UploadResponse.TooLarge
        val bearer = token()
        return withContext(Dispatchers.IO) {
            try {
                post(body, bearer)
            } catch (io: IOException) {
                // Connect failures, timeouts and read errors all end up here; there is no
                // Retry-After value to pass.
                UploadResponse.RetryLater()
            }
        }
    }

    private fun post(body: ByteArray, bearer: String?): UploadResponse {
        // Trimming trailing slashes stops a base URL ending in '/' from producing
        // '//v1/events:batch'.
        val endpoint = baseUrl.trimEnd('/') + PATH
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Content-Encoding", "gzip")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                // Fixed-length mode sends Content-Length up front, so exactly body.size bytes must
                // be written.
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            // Reading responseCode completes the exchange; disconnect in finally runs on both
            // success and exception.
            return response(connection.responseCode, connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun response(status: Int, connection: HttpURLConnection): UploadResponse = when {
        // Only 200 counts as success; any other 2xx code falls through to Invalid.
        status == HttpURLConnection.HTTP_OK ->
            parse(connection.inputStream.use { it.readBytes().decodeToString() })
        status == HttpURLConnection.HTTP_UNAUTHORIZED -> UploadResponse.Unauthorized
        status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> UploadResponse.TooLarge
        // A 429 or any 5xx is retryable. Retry-After is kept only as an integer: " 30 " gives 30,
        // while an HTTP-date gives null.
        status == HTTP_TOO_MANY_REQUESTS || status >= HttpURLConnection.HTTP_INTERNAL_ERROR ->
            UploadResponse.RetryLater(connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull())
        else -> UploadResponse.Invalid(status)
    }

    private fun parse(body: String): UploadResponse = try {
        BatchResultDto.parse(body)
    } catch (e: IllegalArgumentException) {
        // A 200 with an unparseable body is retried later.
        UploadResponse.RetryLater()
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        // The initial capacity assumes 4:1 compression, so 40,000 JSON bytes start a 10,000-byte
        // buffer that grows as needed. use closes the stream, which writes the gzip trailer before
        // toByteArray.
        val out = ByteArrayOutputStream(bytes.size / GZIP_RATIO_GUESS)
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 15_000
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private const val GZIP_RATIO_GUESS = 4
        const val PATH = "/v1/events:batch"
        const val MAX_GZIP_BYTES = 256 * 1024
    }
}
