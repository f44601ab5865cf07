package io.daltadex.staffapp.feature.daltadex.telemetry

/** Snapshot of the environment context attached to telemetry. */
data class TelemetryEnvironment(
    val storeId: String,
    val employeeId: String?,
    val appVersion: String,
    val deviceModel: String,
    val osVersion: String,
    val deviceClass: String? = null,
)
