/*
 * Downloads a model described by a manifest into a `.part` file and resumes from the bytes already
 * on disk. `download` checks the manifest size against the limit and returns the bytes straight
 * away if the part file is already full length; otherwise `fetch` asks for the missing range.
 * `receive` and `copy` then write at most the remaining bytes, and `completed` returns Complete
 * only when the file length equals the manifest size. `discard` deletes the part file for a
 * manifest.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.staffapp.feature.daltadex.config.DownloadResult
import io.daltadex.staffapp.feature.daltadex.config.ModelDownloader
import io.daltadex.staffapp.feature.daltadex.config.ModelManifest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Качает модель дозаписью в `<sha256>.part`: если загрузка оборвалась, следующий заход
 * продолжает с того же байта через заголовок `Range`, а не с нуля.
 */
class RangeDownloader(
    private val directory: File,
    private val maxBytes: Long = MAX_MODEL_BYTES,
    private val timeoutMs: Int = 15_000,
) : ModelDownloader {

    override suspend fun download(manifest: ModelManifest): DownloadResult = withContext(Dispatchers.IO) {
        val part = partFile(manifest)
        // A size of zero, a negative size or one above maxBytes (200 MiB by default) fails before
        // any network access.
        if (manifest.sizeBytes !in 1..maxBytes) {
            DownloadResult.Failed("Размер модели ${manifest.sizeBytes} вне лимита")
        } else if (part.length() == manifest.sizeBytes) {
            DownloadResult.Complete(part.readBytes())
        } else {
            fetch(manifest, part)
        }
    }

    override fun discard(manifest: ModelManifest) {
        partFile(manifest).delete()
    }

    private fun fetch(manifest: ModelManifest, part: File): DownloadResult {
        // Файл больше размера из манифеста — начинаем загрузку заново.
        if (part.length() > manifest.sizeBytes) part.delete()

        val offset = part.length()
        val connection = URL(manifest.url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Example: with 1000 of 5000 bytes on disk, the request asks for bytes=1000- and a 206
            // reply appends at most 4000 bytes.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")

            when (connection.responseCode) {
                HTTP_PARTIAL -> receive(connection.inputStream, part, append = true, remaining = manifest.sizeBytes - offset)
                // A 200 reply means the server ignored the range, so the full body overwrites the
                // file from its start.
                HttpURLConnection.HTTP_OK -> receive(connection.inputStream, part, append = false, remaining = manifest.sizeBytes)
                // A 416 deletes the part file, so `completed` reports Failed and the next attempt
                // starts from zero; other codes return early, but `finally` still disconnects.
                HTTP_RANGE_NOT_SATISFIABLE -> part.delete()
                else -> return DownloadResult.Failed("HTTP ${connection.responseCode}")
            }
            // A stream that ends early leaves a shorter file, which is kept and reported as Failed
            // so the next call resumes from it.
            completed(part, manifest)
        } catch (e: IOException) {
            DownloadResult.Failed(e.message ?: e::class.java.simpleName)
        } finally {
            connection.disconnect()
        }
    }

    private fun completed(part: File, manifest: ModelManifest): DownloadResult =
        if (part.length() == manifest.sizeBytes) {
            DownloadResult.Complete(part.readBytes())
        } else {
            DownloadResult.Failed("Загружено ${part.length()} из ${manifest.sizeBytes} байт, загрузка продолжится")
        }

    private fun receive(input: InputStream, part: File, append: Boolean, remaining: Long) {
        directory.mkdirs()
        input.use { source ->
            FileOutputStream(part, append).use { out ->
                copy(source, out, remaining)
            }
        }
    }

    private fun copy(source: InputStream, out: FileOutputStream, remaining: Long) {
        val buffer = ByteArray(BUFFER_BYTES)
        var left = remaining
        while (left > 0) {
            // No read asks for more than `left`, so extra bytes from the server are not written
            // past the manifest size.
            val read = source.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            out.write(buffer, 0, read)
            left -= read
        }
        // Flushes the written bytes to storage before the stream closes.
        out.fd.sync()
    }

    /**
     * Only the letters and digits of the hash go into the file name, so separators in the hash
     * cannot point the path outside `directory`.
     */
    private fun partFile(manifest: ModelManifest): File =
        File(directory, "${manifest.sha256.filter { it.isLetterOrDigit() }}.part")

    private companion object {
        const val HTTP_PARTIAL = 206
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
        const val BUFFER_BYTES = 64 * 1024
        const val MAX_MODEL_BYTES = 200L * 1024 * 1024
    }
}
