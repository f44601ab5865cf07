package io.daltadex.staffapp.feature.daltadex.telemetry.android

import io.daltadex.staffapp.feature.daltadex.telemetry.EventTransport
import io.daltadex.staffapp.feature.daltadex.telemetry.RetentionPolicy
import io.daltadex.staffapp.feature.daltadex.telemetry.TelemetryEnvironment

/**
 * What the host app hands the SDK at startup — the one place where the
 * wiring (environment, transport, retention, knobs) is decided.
 */
public class TelemetrySetup(
    /** Live source for the current environment. */
    public val environment: () -> TelemetryEnvironment,
    /** Live source for the current device id. */
    public val deviceId: () -> String,
    /**
     * The backend call itself — the SDK only moves bytes, it doesn't care what
     * the backend looks like underneath.
     */
    public val transport: EventTransport,
    /** Background sampling and the WorkManager cadence. */
    public val intervals: TelemetryIntervals = TelemetryIntervals(),
    /** Event retention thresholds. */
    public val retention: RetentionPolicy = RetentionPolicy(),
    /** Receives failures the SDK can't handle itself. */
    public val onFailure: (Throwable) -> Unit = {},
)
