package io.daltadex.sdk.recognizer

/** A detected digit string with its confidence and geometry. */
public data class DigitDetection(
    val text: String,
    val confidence: Float,
    val polygon: List<NormalizedPoint>,
    val bbox: NormalizedRect,
    val orientation: TextOrientation,
)
