/*
 * Per-call analyze settings; by default, lengths three or four over decimal digits.
 */
package io.daltadex.sdk.recognizer

public data class RecognitionOptions(
    val allowedLengths: Set<Int> = setOf(3, 4),
    val alphabet: String = "0123456789",
    val minConfidence: Float? = null,
    val targetHints: Set<String> = emptySet(),
)
