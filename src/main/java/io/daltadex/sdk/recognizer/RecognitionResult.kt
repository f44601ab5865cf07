/*
 * Pairs the detections from one analyze call with processing time in milliseconds.
 */
package io.daltadex.sdk.recognizer

public data class RecognitionResult(
    val detections: List<DigitDetection>,
    val processingTimeMs: Double,
)
