/*
 * Immutable snapshot of one tracked detection: matched target, outline polygon, confidence, rank,
 * visibility, first and last sighting times, hit count, and three flags that default to false.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.NormalizedPoint

data class TrackedHit(
    val trackId: Long,
    val target: SearchTarget,
    val polygon: List<NormalizedPoint>,
    val confidence: Float,
    val rank: Int,
    val visible: Boolean,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val hits: Int,
    val highlighted: Boolean = false,
    val hasSimilarCode: Boolean = false,
    val taken: Boolean = false,
)
