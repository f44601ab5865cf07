/*
 * Holds one performance sample that kotlinx.serialization can encode and decode.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four properties use snake_case names on the wire, and the three nullable ones default to null,
 * so decoding accepts input that omits them.
 */
@Serializable
data class PerfStats(
    val fps: Double,
    @SerialName("latency_p50_ms") val latencyP50Ms: Double,
    @SerialName("latency_p95_ms") val latencyP95Ms: Double,
    @SerialName("memory_mb") val memoryMb: Double? = null,
    val thermal: String? = null,
    @SerialName("battery_pct_delta") val batteryPctDelta: Double? = null,
)
