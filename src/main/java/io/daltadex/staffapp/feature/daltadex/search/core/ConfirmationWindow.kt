package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.NormalizedRect

// Кандидат подтверждён, если код+геометрия видны не меньше hits раз в последних window кадрах
// и лучшая уверенность среди них ≥ minConf.
internal class ConfirmationWindow(
    private val iouThreshold: Float,
    private val bufferSize: Int,
) {
    private class Candidate(val code: String, var bbox: NormalizedRect) {
        val marks: ArrayDeque<Float?> = ArrayDeque()
    }

    private val candidates: MutableList<Candidate> = mutableListOf()

    val size: Int get() = candidates.size

    // Кадр детекций: сопоставление с кандидатами (код должен совпасть), сдвиг окна,
    // снятие подтверждённых и пустых кандидатов. Возвращает Confirmed с числом попаданий в буфере.
    fun update(detections: List<DigitDetection>, rule: ConfirmationRule, minConfidence: Float): List<Confirmed> {
        val matched = LinkedHashMap<Candidate, DigitDetection>()
        // Strongest detections pick first; a candidate takes at most one detection per frame, and
        // an unmatched one starts a new candidate.
        for (det in detections.sortedByDescending { it.confidence }) {
            val target = candidates
                .filter { it.code == det.text && it !in matched }
                .filter { isSameSpot(it.bbox, det.bbox) }
                .maxByOrNull { it.bbox.iou(det.bbox) }
                ?: Candidate(det.text, det.bbox).also(candidates::add)
            matched[target] = det
        }
        // Every candidate gets a mark each frame, null on a miss, so the window counts frames, not
        // hits.
        for (cand in candidates) {
            val det = matched[cand]
            cand.marks.addLast(det?.confidence)
            if (det != null) cand.bbox = det.bbox
            while (cand.marks.size > bufferSize) cand.marks.removeFirst()
        }
        val fired = matched.filterKeys { isConfirmed(it, rule, minConfidence) }
        // A candidate is dropped once its whole buffer is misses, i.e. after bufferSize missed
        // frames in a row.
        candidates.removeAll { it in fired || it.marks.all { m -> m == null } }
        return fired.map { (cand, det) -> Confirmed(det, cand.marks.count { it != null }) }
    }

    // Убирает кандидатов, подходящих под предикат (код, bbox).
    fun removeIf(predicate: (code: String, bbox: NormalizedRect) -> Boolean) {
        candidates.removeAll { predicate(it.code, it.bbox) }
    }

    fun clear() = candidates.clear()

    private fun isConfirmed(cand: Candidate, rule: ConfirmationRule, minConfidence: Float): Boolean {
        // E.g. hits=2, window=3, marks [0.4, null, 0.8]: two hits, best 0.8, confirmed if
        // minConfidence ≤ 0.8.
        val recent = cand.marks.toList().takeLast(rule.window).filterNotNull()
        return recent.size >= rule.hits && (recent.maxOrNull() ?: 0f) >= minConfidence
    }

    private fun isSameSpot(a: NormalizedRect, b: NormalizedRect): Boolean =
        a.iou(b) >= iouThreshold || a.centerDistance(b) <= maxOf(a.width, a.height) / 2f
}
