/*
 * Unit tests for the pure search rules: target validation, partial code matching, box geometry,
 * the tracker that binds confirmed detections to targets, the confirmation window that turns
 * repeated sightings into confirmed ones, and the prioritizer that orders found hits. Each test
 * builds its inputs with the helpers below and checks results only through public methods, so it
 * needs no camera, recognizer or clock; time is passed as plain millisecond numbers. The tracker
 * and window tests call methods in the order a frame loop would: begin a frame, match, then admit
 * or update.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.TextOrientation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {

    /**
     * A square of side size with its top-left corner at (left, top) in normalized frame
     * coordinates; rect(0.1f, 0.1f) spans 0.1 to 0.3 on both axes.
     */
    private fun rect(left: Float, top: Float, size: Float = 0.2f) = NormalizedRect(left, top, left + size, top + size)

    /**
     * The polygon is just the box's top-left point, so only the box, text and confidence matter to
     * the code under test.
     */
    private fun detection(text: String, box: NormalizedRect, confidence: Float = 0.9f) =
        DigitDetection(text, confidence, listOf(NormalizedPoint(box.left, box.top)), box, TextOrientation.UPRIGHT)

    private fun target(id: String, code: String, listIndex: Int = 0, priority: Int = 0, places: Int = 1) =
        SearchTarget(id = id, code = code, priority = priority, listIndex = listIndex, places = places)

    @Test
    fun targetsAreNormalizedAndCodesMatchedByPrefixOrSuffix() {
        // Each rejected entry differs from the accepted one in a single respect: a two-digit code,
        // a blank id, a non-digit character, or reuse of the id "x" that is already accepted.
        val order = TargetValidator.validate(
            listOf(
                target("x", "12"),
                target("x", " 001234 ", places = 0),
                target("", "1234"),
                target("y", "12a4"),
                target("x", "5678"),
            ),
            SearchMode.ORDER,
        )
        // The padded " 001234 " comes back trimmed and without its leading zeros, and its places
        // of 0 is stored as 1.
        assertEquals(listOf(target("x", "1234")), order.valid)
        // Invalid ids are reported in input order, with the repeated id and the blank id included.
        assertEquals(listOf("x", "", "y", "x"), order.invalid)
        // The four-digit code that ORDER accepts is rejected in SHOES mode, and the three-digit
        // one is kept.
        val shoes = TargetValidator.validate(listOf(target("s", "1234"), target("t", "123")), SearchMode.SHOES)
        assertEquals(listOf("t"), shoes.valid.map { it.id })

        // "12" shares a two-digit prefix and "934" the two-digit suffix "34"; a single digit
        // counts as no match, and so does the whole code, which is a full match rather than a
        // partial one.
        assertEquals(2, TargetMatcher.partialDigits("12", "1234"))
        assertEquals(2, TargetMatcher.partialDigits("934", "1234"))
        assertEquals(0, TargetMatcher.partialDigits("1", "1234"))
        assertEquals(0, TargetMatcher.partialDigits("1234", "1234"))
    }

    @Test
    fun geometry() {
        // Intersection 0.25 × 0.5 = 0.125 and union 0.25 + 0.25 − 0.125 = 0.375, so the IoU is
        // 1/3.
        assertEquals(1f / 3f, NormalizedRect(0f, 0f, 0.5f, 0.5f).iou(NormalizedRect(0.25f, 0f, 0.75f, 0.5f)), 1e-6f)
        // One square ends at 0.2 and the other starts at 0.5, so they share no area.
        assertEquals(0f, rect(0f, 0f).iou(rect(0.5f, 0.5f)))
        // An empty point list gives the frame centre.
        assertEquals(FRAME_CENTER, emptyList<NormalizedPoint>().centroid())
    }

    @Test
    fun trackerMatchesByCodeOverlapAndReidWindow() {
        val tracker = Tracker(iouThreshold = 0.3f, reidMs = 1000)
        val a = target("a", "1234")
        // The confirmed detection carries 3 hits, which become the new track's starting hit count.
        tracker.admit(listOf(Confirmed(detection("1234", rect(0.1f, 0.1f)), 3)), 0, { listOf(a) }, { it.places }, Prioritizer.TARGET_ORDER)
        val track = tracker.tracks.single()

        tracker.beginFrame()
        // Two detections on the track's spot: only the better overlap updates it; another code never does.
        val left = tracker.matchActive(
            listOf(detection("1234", rect(0.12f, 0.1f)), detection("1234", rect(0.1f, 0.1f)), detection("9999", rect(0.1f, 0.1f))),
            500,
        )
        // The exact box (IoU 1) wins over the shifted one (IoU 0.036 / 0.044, about 0.82), so the
        // shifted box and the other code come back unmatched.
        assertEquals(listOf("1234" to rect(0.12f, 0.1f), "9999" to rect(0.1f, 0.1f)), left.map { it.text to it.bbox })
        // The match adds one hit to the 3 the track was admitted with and stamps the frame time.
        assertEquals(4 to 500L, track.hits to track.lastSeenMs)

        tracker.beginFrame()
        // 1501 − 500 = 1001 ms exceeds reidMs of 1000, so the track no longer matches and the
        // detection is returned.
        assertEquals(1, tracker.matchActive(listOf(detection("1234", rect(0.1f, 0.1f))), 1501).size)

        tracker.reject(track.id)
        // A box shifted by 0.05 still overlaps the rejected track with IoU 0.03 / 0.05 = 0.6,
        // above the 0.3 threshold; another code or a distant box lies outside the rejected area.
        assertTrue(tracker.isInRejectedArea(detection("1234", rect(0.15f, 0.1f))))
        assertFalse(tracker.isInRejectedArea(detection("5678", rect(0.1f, 0.1f))))
        assertFalse(tracker.isInRejectedArea(detection("1234", rect(0.6f, 0.6f))))
    }

    @Test
    fun trackerGivesPlacesByOrderAndResumesWhenAllAreHeld() {
        val tracker = Tracker(iouThreshold = 0.3f, reidMs = 1000)
        val low = target("low", "1234", listIndex = 0)
        val high = target("high", "1234", listIndex = 1, priority = 5, places = 2)
        val both = { _: String -> listOf(low, high) }
        // Every admission uses the same confirmed detection with 3 hits and the same target pair;
        // only the box and the time change.
        fun admit(box: NormalizedRect, now: Long) =
            tracker.admit(listOf(Confirmed(detection("1234", box), 3)), now, both, { it.places }, Prioritizer.TARGET_ORDER)

        // Fewest tracks first, then priority: high, low, then high's second place.
        val first = admit(rect(0f, 0f), 0) + admit(rect(0.3f, 0f), 10) + admit(rect(0.6f, 0f), 20)
        assertEquals(listOf("high", "low", "high"), first.map { it.track.target.id })
        // Each of the three sightings fills a free place, so every admission is announced.
        assertTrue(first.all { it.announced })

        // Every place is held: a new sighting resumes the most recently seen free track.
        tracker.beginFrame()
        // High's 2 places plus low's 1 are all held, so this box, which overlaps none of the
        // tracks, admits nothing new.
        assertEquals(emptyList<Admission>(), admit(rect(0f, 0.5f), 100))
        assertEquals(3, tracker.tracks.size)
        // The resumed track is the third, last seen at 20: its 3 hits plus the sighting's 3 give
        // 6.
        assertEquals(listOf(3, 3, 6), tracker.tracks.map { it.hits })

        // Tracks whose target id is missing from the map are dropped, and the remaining track
        // takes the new copy of its target.
        tracker.syncTargets(mapOf("low" to low.copy(places = 4)))
        assertEquals(listOf(low.copy(places = 4)), tracker.tracks.map { it.target })
    }

    @Test
    fun confirmationNeedsHitsInTheWindowAndConfidence() {
        // Each candidate keeps up to 5 frame marks, and the rule wants 2 hits among the last 3.
        val window = ConfirmationWindow(iouThreshold = 0.3f, bufferSize = 5)
        val rule = ConfirmationRule(hits = 2, window = 3)
        val seen = listOf(detection("1234", rect(0.1f, 0.1f), confidence = 0.4f))
        val strong = listOf(detection("1234", rect(0.11f, 0.1f), confidence = 0.8f))

        // The third argument, 0.5, is the confidence floor: 0.4 falls below it and 0.8 clears it.
        assertEquals(emptyList<Confirmed>(), window.update(seen, rule, 0.5f))
        assertEquals(emptyList<Confirmed>(), window.update(emptyList(), rule, 0.5f))
        // Marks [0.4, miss, 0.8]: two hits in three frames, best 0.8.
        assertEquals(listOf(Confirmed(strong.single(), 2)), window.update(strong, rule, 0.5f))
        // A confirmed candidate leaves the window at once.
        assertEquals(0, window.size)

        // Weak hits never confirm, and a candidate missed for the whole buffer is dropped.
        repeat(3) { window.update(seen, rule, 0.5f) }
        // The three weak marks and these four misses leave one sighting among the last five marks,
        // so the candidate survives; one more miss empties all five.
        repeat(4) { window.update(emptyList(), rule, 0.5f) }
        assertEquals(1, window.size)
        window.update(emptyList(), rule, 0.5f)
        assertEquals(0, window.size)

        // Another code on the same spot is another candidate.
        window.update(seen + detection("5678", rect(0.1f, 0.1f)), rule, 0.5f)
        assertEquals(2, window.size)
    }

    @Test
    fun prioritizerRanksHighlightsUpToTheCapAndPutsTakenLast() {
        fun hit(id: Long, t: SearchTarget, visible: Boolean = true, taken: Boolean = false, confidence: Float = 0.9f, x: Float = 0.5f) =
            TrackedHit(id, t, listOf(NormalizedPoint(x, 0.5f)), confidence, 0, visible, firstSeenMs = 10 - id, lastSeenMs = 10, hits = 3, taken = taken)
        val a = target("a", "1111", listIndex = 0)
        val b = target("b", "2222", listIndex = 1, priority = 1)
        // Hit ids double as ages: firstSeenMs is 10 − id, so hit 5 was first seen earliest.
        val hits = listOf(hit(1, a), hit(2, a, taken = true), hit(3, b, visible = false), hit(4, a), hit(5, b))

        val arranged = Prioritizer(maxHighlights = 2).arrange(hits)
        // B's hits lead, a's untaken hits follow, and the taken hit 2 ends last with rank 0
        // instead of a ranked place.
        assertEquals(listOf(5L, 3L, 4L, 1L, 2L), arranged.map { it.trackId })
        assertEquals(listOf(1, 2, 3, 4, 0), arranged.map { it.rank })
        // Only visible, untaken hits are highlighted, and the cap of 2 is reached at hits 5 and 4,
        // so hit 1 stays plain.
        assertEquals(listOf(true, false, true, false, false), arranged.map { it.highlighted })
        // The primary is the first arranged hit, 5.
        assertEquals(5L, FoundSet(arranged, total = 3).primary?.trackId)
        assertEquals(1, FoundSet(arranged, total = 3).moreCount)

        // Hit 1 is passed over despite its confidence of 1 because it is not visible; the pick is
        // hit 3, returned with rank 1.
        val best = Prioritizer(2).best(listOf(hit(1, a, visible = false, confidence = 1f), hit(2, a, x = 0.9f), hit(3, b, x = 0.6f)))
        assertEquals(3L to 1, best?.trackId to best?.rank)
    }
}
