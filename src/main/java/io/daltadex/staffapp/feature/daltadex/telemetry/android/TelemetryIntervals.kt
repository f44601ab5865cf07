package io.daltadex.staffapp.feature.daltadex.telemetry.android

/**
 * Knobs for background work. [perfSampleSec] sets how often perf metrics are
 * captured, in seconds; [uploadIntervalMin] sets how often the periodic upload
 * job runs, in minutes.
 */
public data class TelemetryIntervals(
    val perfSampleSec: Int = 30,
    val uploadIntervalMin: Int = DEFAULT_UPLOAD_INTERVAL_MIN,
) {
    private companion object {
        const val MS_PER_SECOND = 1_000L
        const val DEFAULT_UPLOAD_INTERVAL_MIN = 15
    }
}
