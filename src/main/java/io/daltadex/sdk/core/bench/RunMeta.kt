package io.daltadex.sdk.core.bench

import io.daltadex.sdk.recognizer.DeviceBenchmark

/**
 * Run metadata for a benchmark row. [benchmark] may be null.
 */
data class RunMeta(
    val device: String,
    val os: String,
    val sdkVersion: String,
    val modelVersion: String,
    val benchmark: DeviceBenchmark?,
    val scenario: String,
)
