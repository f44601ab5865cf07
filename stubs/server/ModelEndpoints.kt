// Part of the stand-in server (see StubServer.kt): GET /v1/models/manifest and the model files.
package io.daltadex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer

/**
 * Модели из папки [dir]: `GET /v1/models/manifest` (404, пока подходящей модели нет) и
 * `GET /v1/models/files/<имя>` с поддержкой `Range` (206, 200, 416).
 * Версию и минимальную версию SDK сервер читает из секции `manifest` самого контейнера ZMDL.
 */
internal class ModelEndpoints(private val dir: File) : HttpHandler {

    private class StoredModel(val file: File, val version: String, val minSdkVersion: String)

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "GET" -> exchange.reply(405)
            path == "/v1/models/manifest" -> manifest(exchange)
            path.startsWith(FILES) -> file(exchange, path.removePrefix(FILES))
            else -> exchange.reply(404)
        }
    }

    private fun manifest(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val sdkVersion = query["sdk_version"] ?: return exchange.reply(400)
        if (query["platform"] != PLATFORM || query["task_id"] != TASK_ID) return exchange.reply(404)
        val wanted = query["version"]
        // The newest model this SDK can load; an assigned version must match exactly.
        val model = models()
            .filter { compareVersions(it.minSdkVersion, sdkVersion) <= 0 && (wanted == null || it.version == wanted) }
            .maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
            ?: return exchange.reply(404)
        val bytes = model.file.readBytes()
        val manifest = buildJsonObject {
            put("model_version", model.version)
            put("task_id", TASK_ID)
            put("platform", PLATFORM)
            put("min_sdk_version", model.minSdkVersion)
            put("url", "http://${exchange.requestHeaders.getFirst("Host")}$FILES${model.file.name}")
            put("size_bytes", bytes.size.toLong())
            put("sha256", sha256Hex(bytes))
            // The stand-in holds no signing key: it hands on the signature its publisher left
            // beside the file, or none.
            put("signature", File(dir, model.file.name + SIG).takeIf { it.isFile }?.readText()?.trim().orEmpty())
        }
        exchange.reply(200, manifest.toString().encodeToByteArray())
    }

    private fun file(exchange: HttpExchange, name: String) {
        val file = File(dir, name)
        if ('/' in name || name.startsWith(".") || name.endsWith(SIG) || !file.isFile) return exchange.reply(404)
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        // Only "bytes=start-" and "bytes=start-end"; any other form is ignored and the whole file sent.
        val range = exchange.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
            ?: return exchange.reply(200, bytes, OCTETS)
        val start = range.groupValues[1].toLong()
        val end = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        if (start >= bytes.size || end < start) {
            exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return exchange.reply(416)
        }
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.reply(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), OCTETS)
    }

    private fun models(): List<StoredModel> =
        dir.listFiles().orEmpty().filter { it.isFile && !it.name.endsWith(SIG) }.mapNotNull(::read)

    /**
     * Reads the `manifest` section of a ZMDL container ("ZMDL", u16 format, u16 count, then
     * u16 name length, name, u32 data length, data; big-endian). Anything else is not a model.
     */
    private fun read(file: File): StoredModel? = runCatching {
        val buffer = ByteBuffer.wrap(file.readBytes())
        val magic = ByteArray(4).also { buffer.get(it) }
        if (magic.decodeToString() != "ZMDL") return null
        buffer.short
        repeat(buffer.short.toInt() and 0xFFFF) {
            val name = ByteArray(buffer.short.toInt() and 0xFFFF).also { buffer.get(it) }.decodeToString()
            val data = ByteArray(buffer.int).also { buffer.get(it) }
            if (name == "manifest") {
                val keys = data.decodeToString().lines().filter { '=' in it }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
                return StoredModel(file, keys.getValue("version"), keys.getValue("minSdkVersion"))
            }
        }
        null
    }.getOrNull()

    /** Compares the numeric core of two versions: "2024.05.10" > "2024.05.9", "0.0.1-SNAPSHOT" = "0.0.1". */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private companion object {
        const val FILES = "/v1/models/files/"
        const val SIG = ".sig"
        const val PLATFORM = "android"
        const val TASK_ID = "digit_search"
        const val OCTETS = "application/octet-stream"
        val RANGE = Regex("""bytes=(\d+)-(\d*)""")
    }
}
