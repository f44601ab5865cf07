package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.builtins.serializer

/** An upload unit: a batch id, the device it came from, and the queued events. */
class EventBatch(val batchId: String, val deviceId: String, val events: List<QueuedEvent>) {

    /** Serializes to `{ batch_id, device_id, events: [...] }` with each event's original JSON inlined. */
    fun toJson(): String = buildString {
        // Ids go through the JSON encoder so quotes and escapes in them stay valid JSON.
        append("""{"batch_id":""").append(telemetryJson.encodeToString(String.serializer(), batchId))
        append(""","device_id":""").append(telemetryJson.encodeToString(String.serializer(), deviceId))
        append(""","events":[""")
        events.forEachIndexed { i, event ->
            if (i > 0) append(',')
            // Payloads are appended unchanged, so each one must already be a complete JSON value.
            append(event.payload)
        }
        append("]}")
    }
}
