// Part of the stand-in server (see StubServer.kt): POST /v1/events:batch, the telemetry ingest.
package io.daltadex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.io.OutputStream
import java.time.Instant
import java.util.zip.GZIPInputStream

/**
 * `POST /v1/events:batch`: пачка `{batch_id, device_id, events}` (gzip, если так сказано в
 * Content-Encoding). Каждое событие проверяется; верные сохраняются в [store] (строка JSON на
 * событие, повтор по `event_id` не пишется второй раз). Ответ — `{accepted, rejected}`;
 * тело больше 256 КиБ — 413; сверх [batchesPerMinute] пачек в минуту — 429 с Retry-After.
 */
internal class EventsEndpoint(private val store: File, private val batchesPerMinute: Int) : HttpHandler {

    private val events = LinkedHashMap<String, JsonObject>().apply {
        if (store.isFile) store.readLines().filter { it.isNotBlank() }.forEach { line ->
            val event = Json.parseToJsonElement(line).jsonObject.getValue("event").jsonObject
            put(event.string("event_id")!!, event)
        }
    }

    /** Times of the batches taken within the last minute. */
    private val recent = ArrayDeque<Long>()

    @Synchronized
    fun stored(): List<JsonObject> = events.values.toList()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH) return exchange.reply(404)
        if (exchange.requestMethod != "POST") return exchange.reply(405)
        val now = System.currentTimeMillis()
        while (recent.isNotEmpty() && recent.first() <= now - MINUTE_MS) recent.removeFirst()
        if (recent.size >= batchesPerMinute) {
            exchange.requestBody.transferTo(OutputStream.nullOutputStream())
            exchange.responseHeaders.set("Retry-After", ((recent.first() + MINUTE_MS - now + 999) / 1000).toString())
            return exchange.reply(429)
        }
        recent.addLast(now)
        val raw = exchange.requestBody.readNBytes(MAX_BYTES + 1)
        if (raw.size > MAX_BYTES) {
            exchange.requestBody.transferTo(OutputStream.nullOutputStream())
            return exchange.reply(413)
        }
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding").equals("gzip", ignoreCase = true)
        val batch = runCatching {
            val text = (if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw).decodeToString()
            Json.parseToJsonElement(text).jsonObject
        }.getOrNull()
        val list = batch?.get("events") as? JsonArray
        val deviceId = batch?.string("device_id")
        if (list == null || deviceId == null || batch.string("batch_id") == null) return exchange.reply(400)
        val reply = buildJsonObject {
            val rejected = mutableListOf<Pair<String, String>>()
            putJsonArray("accepted") {
                for (event in list.mapNotNull { it as? JsonObject }) {
                    // An event without an id can be named neither accepted nor rejected.
                    val id = event.string("event_id") ?: continue
                    val problem = problem(event)
                    if (problem != null) {
                        rejected += id to problem
                        continue
                    }
                    if (id !in events) save(deviceId, event)
                    add(id)
                }
            }
            putJsonArray("rejected") {
                rejected.forEach { (id, reason) -> addJsonObject { put("event_id", id); put("reason", reason) } }
            }
        }
        exchange.reply(200, reply.toString().encodeToByteArray())
    }

    private fun save(deviceId: String, event: JsonObject) {
        events[event.string("event_id")!!] = event
        store.parentFile?.mkdirs()
        store.appendText(buildJsonObject { put("device_id", deviceId); put("event", event) }.toString() + "\n")
    }

    /** The reason an event is refused, or null when it is well formed. */
    private fun problem(event: JsonObject): String? {
        REQUIRED.firstOrNull { event.string(it).isNullOrEmpty() }?.let { return "MISSING_${it.uppercase()}" }
        return when {
            event.string("event_type") !in EVENT_TYPES -> "UNKNOWN_EVENT_TYPE"
            runCatching { Instant.parse(event.string("timestamp")) }.isFailure -> "BAD_TIMESTAMP"
            event.string("mode") !in MODES -> "UNKNOWN_MODE"
            "result" in event && event.string("result") !in RESULTS -> "UNKNOWN_RESULT"
            else -> null
        }
    }

    private fun JsonObject.string(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val PATH = "/v1/events:batch"
        const val MAX_BYTES = 256 * 1024
        const val MINUTE_MS = 60_000L
        val REQUIRED = listOf(
            "event_id", "session_id", "event_type", "timestamp", "store_id", "mode",
            "app_version", "sdk_version", "model_version", "device_model", "os_version",
        )
        val EVENT_TYPES = setOf(
            "session_start", "session_end", "session_pause", "session_resume", "model_init", "detection",
            "partial_match", "timeout", "false_positive_reported", "error", "degraded_mode", "perf_sample",
            "quality_hint", "model_update", "license_expiring",
        )
        val MODES = setOf("ORDER", "SECTOR", "SHOES")
        val RESULTS = setOf("FOUND", "PARTIAL", "NOT_FOUND", "FALSE_POSITIVE", "TAKEN")
    }
}
