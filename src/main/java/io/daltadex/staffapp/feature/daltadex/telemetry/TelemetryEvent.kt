/*
 * Defines one telemetry record as a kotlinx.serialization model whose @SerialName annotations map
 * camelCase properties onto snake_case JSON keys such as event_id and duration_ms.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be given when constructing, and must be present when decoding,
 * or decoding throws a MissingFieldException. Under the default Json settings, nullable fields
 * left at null are not written out. EventType, EventResult and PerfStats need serializers of their
 * own for this class to compile, and timestamp is kept as a plain string.
 */
@Serializable
data class TelemetryEvent(
    @SerialName("event_id") val eventId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("event_type") val type: EventType,
    val timestamp: String,
    @SerialName("monotonic_ms") val monotonicMs: Long? = null,
    @SerialName("store_id") val storeId: String,
    @SerialName("employee_id") val employeeId: String? = null,
    val mode: String,
    val origin: String? = null,
    @SerialName("target_code") val targetCode: String? = null,
    @SerialName("targets_total") val targetsTotal: Int? = null,
    @SerialName("targets_found") val targetsFound: Int? = null,
    val result: EventResult? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val confidence: Double? = null,
    val hits: Int? = null,
    @SerialName("first_seen_ms") val firstSeenMs: Long? = null,
    @SerialName("last_seen_ms") val lastSeenMs: Long? = null,
    @SerialName("finish_reason") val finishReason: String? = null,
    @SerialName("pause_reason") val pauseReason: String? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("device_class") val deviceClass: String? = null,
    val accelerator: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("sdk_version") val sdkVersion: String,
    @SerialName("model_version") val modelVersion: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("os_version") val osVersion: String,
    val perf: PerfStats? = null,
)
