/*
 * Tests DefaultSearchSession against a fake recognizer that reports a fixed scene, with a
 * hand-driven clock and a listener that records every event. Each test starts a session inside
 * `test`, whose scope is cancelled at the end, and calls `start` before feeding frames. `feed`
 * advances `nowMs` 100 ms and then hands the session a frame, so event timestamps can be checked
 * exactly. State moves the session makes without a frame, such as timeouts, are awaited by polling
 * with `awaitState`. The `recreated` counter shows whether the warm-up holder had to build a new
 * recognizer.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.fake.FakeFrameBuffer
import io.daltadex.sdk.fake.FakeObject
import io.daltadex.sdk.fake.FakeVisualDigitRecognizer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines probe android.os.Build, which must load inside the sandbox.
@RunWith(RobolectricTestRunner::class)
class DefaultSearchSessionTest {

    /**
     * Target c is never in the scene, so `total` is 3 but at most two targets can be found.
     */
    private val targets = listOf(
        SearchTarget(id = "a", code = "1234", listIndex = 0),
        SearchTarget(id = "b", code = "5678", listIndex = 1),
        SearchTarget(id = "c", code = "9012", listIndex = 2),
    )

    // The scene shows targets a and b, and a number that shares the first half of a's code.
    private val scene = frame(
        FakeObject("1234", NormalizedRect(0.1f, 0.1f, 0.3f, 0.2f)),
        FakeObject("5678", NormalizedRect(0.5f, 0.5f, 0.7f, 0.6f)),
        FakeObject("1299", NormalizedRect(0.1f, 0.7f, 0.3f, 0.8f)),
    )

    /**
     * Events are kept in listener call order; the list is copy-on-write, so the test can read it
     * while the session's coroutines add to it.
     */
    private val events = CopyOnWriteArrayList<SessionEvent>()
    /**
     * This is the session's clock, and only `feed` moves it; three fed frames put the next event
     * at 300.
     */
    private var nowMs = 0L
    private var recreated = 0

    /**
     * The fake buffer carries the objects the fake recognizer reports. Every frame has timestamp
     * 0, so event times come from `nowMs`.
     */
    private fun frame(vararg objects: FakeObject) = ImageFrame(
        timestampNs = 0,
        width = 640,
        height = 480,
        rotationDegrees = 0,
        mirrored = false,
        pixelFormat = PixelFormat.YUV_420_888,
        buffer = FakeFrameBuffer(objects.toList()),
    )

    /**
     * The holder starts with the given recognizer. Its `recreate` swaps in a fresh default fake
     * and counts the swap.
     */
    private fun CoroutineScope.session(
        config: SearchConfig = SearchConfig(),
        recognizer: VisualDigitRecognizer = FakeVisualDigitRecognizer(),
    ) = DefaultSearchSession(
        warmup = object : RecognizerHolder {
            override var current = recognizer
            override fun recreate() = FakeVisualDigitRecognizer().also { current = it; recreated++ }
        },
        scope = this,
        config = config,
        recognizerConfig = RecognizerConfig(),
        listener = { events += it },
        clock = { nowMs },
    )

    // Frames 100 ms apart: 10 fps, above the low-fps threshold.
    private suspend fun SearchSession.feed(frames: Int, frame: ImageFrame = scene) = repeat(frames) {
        // The clock is advanced before the frame is passed on, so the first frame lands at 100, as
        // the PartialMatch event shows.
        nowMs += 100
        onFrame(frame)
    }

    /**
     * The session gets runBlocking's dispatcher but its own Job. Cancelling that Job in `finally`
     * stops anything the session left running, even when an assertion throws.
     */
    private fun test(body: suspend CoroutineScope.() -> Unit) = runBlocking {
        val scope = CoroutineScope(coroutineContext + Job())
        try { scope.body() } finally { scope.cancel() }
    }

    /**
     * Polls up to 500 times, 10 ms apart, so it waits about 5 s before failing. Each `delay`
     * yields the thread so the session's coroutines can run.
     */
    private suspend fun SearchSession.awaitState(predicate: (SessionState) -> Boolean): SessionState {
        repeat(500) {
            if (predicate(state.value)) return state.value
            delay(10)
        }
        throw AssertionError("state ${state.value}")
    }

    /**
     * This throws a ClassCastException when the state is not Found.
     */
    private val SearchSession.found: FoundSet
        get() = (state.value as SessionState.Found).found

    @Test
    fun findsTheTwoShownTargetsAfterTheConfiguredConfirmations() = test {
        val session = session()
        session.start(SearchRequest(SearchMode.SECTOR, targets, origin = "test"))
        assertEquals(SessionState.Searching(FoundSet.empty(3), 10_000), session.state.value)

        // Two frames are not enough under the default config; the third confirms a and b.
        session.feed(2)
        assertTrue(session.state.value is SessionState.Searching)
        session.feed(1)
        assertEquals(setOf("a", "b"), session.found.hits.map { it.target.id }.toSet())
        assertEquals(2, session.found.foundCount)
        assertEquals(3, session.found.total)
        assertEquals(listOf(1, 2), session.found.hits.map { it.rank })
        val confirmed = events.filterIsInstance<SessionEvent.HitConfirmed>()
        assertEquals(listOf("a", "b"), confirmed.map { it.target.id })
        // Number 1299 matches the first half of a's code, and is reported once, at the first frame
        // (100).
        assertEquals(listOf(SessionEvent.PartialMatch(100, "a", 2)), events.filterIsInstance<SessionEvent.PartialMatch>())
        assertEquals(SessionEvent.Started(0, SearchMode.SECTOR, "test", 3, emptyList()), events.first())
    }

    @Test
    fun takeAndRejectChangeTheFoundSet() = test {
        val session = session()
        session.start(SearchRequest(SearchMode.SECTOR, targets, origin = "test"))
        session.feed(3)
        val (a, b) = session.found.hits

        session.take(a.trackId)
        assertEquals(SessionEvent.Taken(300, a.trackId, targets[0]), events.last())
        // Taking a clears its rank to 0 and sets `taken`, while b's rank drops from 2 to 1.
        assertEquals(listOf(false to 1, true to 0), session.found.hits.map { it.taken to it.rank })

        session.rejectHit(b.trackId)
        assertEquals(SessionEvent.HitRejected(300, b.trackId, targets[1]), events.last())
        // The rejected spot stays rejected while the same number is seen there.
        session.feed(5)
        assertEquals(listOf("a"), session.found.hits.map { it.target.id })

        session.finish(FinishReason.BACK)
        val tail = events.takeLast(2)
        // The record for a reads: confirmed at 300, session ended at 800, seen in 8 frames (3 +
        // 5).
        assertEquals(SessionEvent.DetectionRecord(800, targets[0], 300, 800, 8), tail[0])
        // Ended reports reason BACK, 1 found of 3 targets, and 0.
        assertEquals(SessionEvent.Ended(800, FinishReason.BACK, 1, 3, 0), tail[1])
        assertEquals(SessionState.Finished(FinishReason.BACK), session.state.value)
    }

    @Test
    fun takeOutsideSectorEndsTheSessionAsTaken() = test {
        val session = session()
        // In ORDER mode with a single target, taking it finishes the session with reason TAKEN.
        session.start(SearchRequest(SearchMode.ORDER, targets.take(1), origin = "test"))
        session.feed(3)
        session.take(session.found.hits.single().trackId)
        assertEquals(SessionState.Finished(FinishReason.TAKEN), session.state.value)
        assertTrue(events.last() is SessionEvent.Ended)
    }

    @Test
    fun pauseStopsAnalysisAndResumeRestartsIt() = test {
        val session = session()
        session.start(SearchRequest(SearchMode.ORDER, targets, origin = "test"))
        // The session is paused before any frame arrives; the five frames fed afterwards confirm
        // nothing.
        session.pause(PauseReason.USER)
        assertEquals(SessionState.Paused(FoundSet.empty(3), PauseReason.USER), session.state.value)
        session.feed(5)
        assertTrue(session.state.value is SessionState.Paused)
        assertTrue(events.none { it is SessionEvent.HitConfirmed })

        session.resume()
        assertTrue(events.last() is SessionEvent.PauseEnded)
        assertTrue(session.state.value is SessionState.Searching)
        session.feed(3)
        assertEquals(2, session.found.foundCount)
    }

    @Test
    fun timeoutFreezesTheSearchUntilContinuedAndALongPauseEndsIt() = test {
        val session = session(SearchConfig(timeoutMs = 100, pauseLimitMs = 100))
        session.start(SearchRequest(SearchMode.ORDER, targets, origin = "test"))
        // No frame is fed, so only polling can observe the timeout. The first timeout gives
        // NotFound with count 1.
        assertEquals(SessionState.NotFound(FoundSet.empty(3), 1), session.awaitState { it !is SessionState.Searching })
        assertTrue(events.last() is SessionEvent.Timeout)
        session.feed(3)
        assertTrue("no analysis after the timeout", session.state.value is SessionState.NotFound)

        session.continueAfterTimeout()
        assertTrue(session.state.value is SessionState.Searching)
        session.feed(3)
        // The second timeout, count 2, does not end in NotFound. It freezes the Found state with
        // both hits kept.
        val frozen = session.awaitState { it is SessionState.Found && it.frozen }
        assertEquals(SessionEvent.Timeout(nowMs, 2), events.last())
        assertEquals(2, (frozen as SessionState.Found).found.foundCount)

        // With `pauseLimitMs` at 100, a pause that lasts past the limit finishes the session as
        // PAUSE_TIMEOUT.
        session.pause(PauseReason.BACKGROUND)
        assertEquals(SessionState.Finished(FinishReason.PAUSE_TIMEOUT), session.awaitState { it is SessionState.Finished })
    }

    @Test
    fun recognizerErrorsMapToTheirErrorsOrAreRecovered() = test {
        // The initialize error surfaces at `start`, at time 0, as DeviceUnsupported, carrying the
        // raw code.
        val unsupported = session(recognizer = FakeVisualDigitRecognizer(initializeError = RecognizerErrorCode.UNSUPPORTED_DEVICE))
        unsupported.start(SearchRequest(SearchMode.ORDER, targets, origin = "test"))
        assertEquals(SessionState.Failed(DaltadexError.DeviceUnsupported), unsupported.state.value)
        assertEquals(
            SessionEvent.Failure(0, DaltadexError.DeviceUnsupported, RecognizerErrorCode.UNSUPPORTED_DEVICE),
            events.last(),
        )

        // A closed engine (INVALID_STATE) is recreated once and the frame is analysed again.
        val engine = FakeVisualDigitRecognizer()
        val session = session(recognizer = engine)
        session.start(SearchRequest(SearchMode.ORDER, targets, origin = "test"))
        // The engine is closed after `start`, so the first frame meets a closed recognizer.
        engine.close()
        session.feed(3)
        // Recreation happens once across the three frames, and all three still count toward
        // confirmation, since both targets are found.
        assertEquals(1, recreated)
        assertEquals(2, session.found.foundCount)
    }
}
