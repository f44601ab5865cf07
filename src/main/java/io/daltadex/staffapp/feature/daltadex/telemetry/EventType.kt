/*
 * Lists the kinds of telemetry event, and through @SerialName fixes the snake_case string that
 * kotlinx.serialization writes and expects for each constant instead of its Kotlin name.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Event type, serialized with snake_case names. */
@Serializable
enum class EventType {
    @SerialName("session_start") SESSION_START,
    @SerialName("session_end") SESSION_END,
    @SerialName("session_pause") SESSION_PAUSE,
    @SerialName("session_resume") SESSION_RESUME,
    @SerialName("model_init") MODEL_INIT,
    @SerialName("detection") DETECTION,
    @SerialName("partial_match") PARTIAL_MATCH,
    @SerialName("timeout") TIMEOUT,
    @SerialName("false_positive_reported") FALSE_POSITIVE_REPORTED,
    @SerialName("error") ERROR,
    @SerialName("degraded_mode") DEGRADED_MODE,
    @SerialName("perf_sample") PERF_SAMPLE,
    @SerialName("quality_hint") QUALITY_HINT,
    @SerialName("model_update") MODEL_UPDATE,
    @SerialName("license_expiring") LICENSE_EXPIRING,
}
