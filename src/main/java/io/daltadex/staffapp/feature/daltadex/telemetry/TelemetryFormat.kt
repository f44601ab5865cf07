package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlin.time.Instant
import kotlinx.serialization.json.Json

internal fun isoTimestamp(epochMs: Long): String =
    Instant.fromEpochMilliseconds(epochMs).toString()

/** One shared instance: do not allocate a parser per event. */
internal val telemetryJson = Json {
    // Null and default-valued fields are left out of the payload, so readers must apply the same
    // defaults.
    explicitNulls = false
    encodeDefaults = false
    // Tolerate fields this build does not know.
    ignoreUnknownKeys = true
}
