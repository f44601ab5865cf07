/*
 * Keeps tracks of digit detections across frames by matching each detection's text to a target
 * code and its box by IoU. Per frame, call beginFrame first, then matchActive, then admit on
 * whatever it confirms. The updatedInFrame set stops one track from being updated twice in a
 * frame. Rejected tracks leave their code and box behind, so isInRejectedArea can screen later
 * detections near them. syncTargets drops or refreshes tracks when the target list changes.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.NormalizedRect

internal class Tracker(
    private val iouThreshold: Float,
    private val reidMs: Long,
) {
    private val items = mutableListOf<Track>()
    private val rejected = mutableListOf<Pair<String, NormalizedRect>>()
    private val updatedInFrame = hashSetOf<Long>()
    private var nextId = 1L

    /**
     * Returns the internal list itself typed as read-only, so callers see later changes.
     */
    val tracks: List<Track> get() = items

    fun beginFrame() = updatedInFrame.clear()

    /**
     * Greedy matching: every pair with equal code, last seen within reidMs and IoU at or above the
     * threshold is ranked by IoU, and each track and detection is used at most once. Example:
     * track A against detection 0 (IoU 0.8) and detection 1 (IoU 0.6) takes 0, and 1 is returned
     * unmatched.
     */
    fun matchActive(detections: List<DigitDetection>, nowMs: Long): List<DigitDetection> {
        val pairs = buildList {
            detections.forEachIndexed { i, detection ->
                items.forEach { track ->
                    if (track.target.code != detection.text) return@forEach
                    // Tracks unseen for longer than reidMs are skipped here and can only be
                    // resumed through admitOne.
                    if (nowMs - track.lastSeenMs > reidMs) return@forEach
                    val iou = track.bbox.iou(detection.bbox)
                    if (iou >= iouThreshold) add(Triple(iou, track, i))
                }
            }
        }
        val taken = hashSetOf<Int>()
        for ((_, track, i) in pairs.sortedByDescending { it.first }) {
            if (track.id in updatedInFrame || i in taken) continue
            track.update(detections[i], nowMs)
            updatedInFrame += track.id
            taken += i
        }
        return detections.filterIndexed { i, _ -> i !in taken }
    }

    /**
     * A detection counts as rejected when its text matches and its box centre lies within one
     * stored box width of the rejected box's centre.
     */
    fun isInRejectedArea(detection: DigitDetection): Boolean =
        rejected.any { (code, box) ->
            code == detection.text && box.centerDistance(detection.bbox) <= box.width
        }

    fun admit(
        confirmed: List<Confirmed>,
        nowMs: Long,
        targetsFor: (String) -> List<SearchTarget>,
        requiredObjects: (SearchTarget) -> Int,
        order: Comparator<SearchTarget>,
    ): List<Admission> = confirmed.mapNotNull { conf ->
        val candidates = targetsFor(conf.detection.text)
        // Detections whose text maps to no target create nothing.
        if (candidates.isEmpty()) return@mapNotNull null
        admitOne(conf, nowMs, candidates, requiredObjects, order)
    }

    private fun admitOne(
        conf: Confirmed,
        nowMs: Long,
        candidates: List<SearchTarget>,
        requiredObjects: (SearchTarget) -> Int,
        order: Comparator<SearchTarget>,
    ): Admission? {
        // Candidates whose current track count is still below their required count.
        val needing = candidates.filter { objectsOf(it) < requiredObjects(it) }
        val resumable = items.filter {
            it.target.code == conf.detection.text && it.id !in updatedInFrame
        }.maxByOrNull { it.lastSeenMs }
        // When no candidate needs more tracks, the detection resumes the most recently seen
        // same-code track not yet updated this frame. No admission is returned.
        if (needing.isEmpty() && resumable != null) {
            resumable.update(conf.detection, nowMs)
            resumable.hits += conf.hits - 1
            updatedInFrame += resumable.id
            return null
        }

        // Picks the target with the fewest tracks, ties broken by order. Example: A with 1 of 2
        // and B with 0 of 1 both need tracks, so B is chosen.
        val target =
            (needing.ifEmpty { candidates }).sortedWith(compareBy<SearchTarget> { objectsOf(it) }.then(order)).first()
        // Computed before the new track is added, so it reflects the count without it.
        val toSearchScreen = objectsOf(target) < requiredObjects(target)
        return Track(nextId++, target, conf.detection, nowMs, conf.hits)
            .also { items += it; updatedInFrame += it.id }
            .let { Admission(it, toSearchScreen) }
    }

    fun reject(trackId: Long): Track? = items.firstOrNull { it.id == trackId }
        ?.also { items.remove(it); rejected += it.target.code to it.bbox }

    fun markTaken(targetId: String) {
        items.filter { it.target.id == targetId }.forEach { it.taken = true }
    }

    /**
     * Треки, чьего таргета нет в targetsById с тем же кодом,
     * удаляются; `target` у оставшихся обновляется из targetsById.
     */
    fun syncTargets(targetsById: Map<String, SearchTarget>) {
        // Removing mismatches first ensures getValue on the next line finds every remaining id.
        items.removeAll { targetsById[it.target.id]?.code != it.target.code }
        items.forEach { it.target = targetsById.getValue(it.target.id) }
    }

    fun objectsOf(target: SearchTarget): Int = items.count { it.target.id == target.id }
}
