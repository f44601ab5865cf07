package io.daltadex.staffapp.feature.daltadex.telemetry.android

/**
 * Knobs for background work. [perfSampleSec] sets how often perf metrics are
 * captured, in seconds; [uploadIntervalMin] sets how often the periodic upload
 * job runs, in minutes.
 */
public data class TelemetryIntervals(
    val perfSampleSec: Int = 30,
    val uploadIntervalMin: Int = 15,
) {
    /**
     * DEFAULT_UPLOAD_INTERVAL_MIN and the uploadIntervalMin default are separate 15s; change both
     * together.
     */
    private companion object {
        const val MS_PER_SECOND = 1_000L
        const val DEFAULT_UPLOAD_INTERVAL_MIN = 15
    }
}
