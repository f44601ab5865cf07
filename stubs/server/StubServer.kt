// Stand-in for the Daltadex backend, which can't be had here: one small program on loopback that
// serves every endpoint the app calls (remote config, model manifest and files, telemetry ingest)
// from a data folder. The tests start it in-process; README ("Stand-ins") tells how to start it by hand.
package io.daltadex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Сервер-заглушка на loopback. Папка [dataDir]: `config.json` (конфигурация устройства),
 * `models/` (файлы моделей ZMDL, рядом необязательная подпись манифеста `<файл>.sig`),
 * `events.jsonl` (принятые события телеметрии, пишет сам сервер).
 *
 * @param port 0 — любой свободный порт.
 * @param batchesPerMinute потолок пачек телеметрии в минуту; сверх него — 429 с Retry-After.
 */
class StubServer(
    dataDir: File,
    port: Int = 0,
    batchesPerMinute: Int = Int.MAX_VALUE,
) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val events = EventsEndpoint(File(dataDir, "events.jsonl"), batchesPerMinute)

    init {
        http.createContext("/v1/config", ConfigEndpoint(File(dataDir, "config.json")))
        http.createContext("/v1/models/", ModelEndpoints(File(dataDir, "models")))
        http.createContext(EventsEndpoint.PATH, events)
        http.executor = executor
    }

    /** Базовый адрес, например `http://127.0.0.1:41234`. */
    val url: String
        get() = loopback.hostAddress.let { if (':' in it) "[$it]" else it }
            .let { "http://$it:${http.address.port}" }

    fun start(): StubServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** События, принятые и сохранённые сервером, в порядке приёма. */
    fun storedEvents(): List<JsonObject> = events.stored()
}

/** Sends [status] with [body]; a null or empty body sends no body at all (as 304 needs). */
internal fun HttpExchange.reply(status: Int, body: ByteArray? = null, type: String = "application/json") {
    if (body != null && body.isNotEmpty()) responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
    if (body != null && body.isNotEmpty()) responseBody.write(body)
    close()
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Starts the stand-in by hand: `[port (8080)] [data folder (stubs/server/data)]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val dir = File(args.getOrNull(1) ?: "stubs/server/data")
    val server = StubServer(dir, port).start()
    println("Stand-in server on ${server.url}, data in ${dir.absolutePath}")
}
