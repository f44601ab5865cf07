package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect

/**
 * Трек одной цели.
 *
 * `target` — ожидаемая цель трека, может быть заменена. Поля
 * `polygon/bbox/confidence/lastSeenMs/hits` обновляются при каждой новой детекции.
 */
class Track(
    val id: Long,
    var target: SearchTarget,
    detection: DigitDetection,
    val firstSeenMs: Long,
    hits: Int = 1,
) {
    var polygon: List<NormalizedPoint> = detection.polygon
        private set
    var bbox: NormalizedRect = detection.bbox
        private set
    var confidence: Float = detection.confidence
        private set
    /**
     * Starts equal to firstSeenMs, so a new track has no gap yet.
     */
    var lastSeenMs: Long = firstSeenMs
        private set
    var hits: Int = hits

    /** Отмечен как уже взятый. */
    var taken: Boolean = false

    /**
     * Each detection replaces the geometry and confidence outright rather than blending them, and
     * hits grows by one from its constructor value.
     */
    fun update(
        detection: DigitDetection,
        nowMs: Long,
    ) {
        polygon = detection.polygon
        bbox = detection.bbox
        confidence = detection.confidence
        lastSeenMs = nowMs
        hits++
    }
}
