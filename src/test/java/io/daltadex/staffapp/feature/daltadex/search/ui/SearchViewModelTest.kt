/*
 * Drives SearchViewModel end to end against a real DefaultSearchSession and the fake recognizer,
 * with fake ports that append each call to one log. Frames are fed through onFrame on the main
 * dispatcher, and each step is followed by idle, which runs queued work and moves virtual time
 * forward. Timed behaviour such as notices, camera retries and the no-frames watchdog is therefore
 * checked by idling for the configured durations. Assertions read the latest state and compare the
 * whole log, so both the order of port calls and their absence count.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import android.os.Looper
import android.os.SystemClock
import io.daltadex.sdk.fake.FakeFrameBuffer
import io.daltadex.sdk.fake.FakeObject
import io.daltadex.sdk.fake.FakeVisualDigitRecognizer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.staffapp.feature.daltadex.camera.CameraClient
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.core.DefaultSearchSession
import io.daltadex.staffapp.feature.daltadex.search.core.FactoryRecognizerHolder
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.MonotonicClock
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchConfig
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The view model with a real [DefaultSearchSession] over the fake recognizer, on Robolectric's
 * main looper: its clock is the virtual time that [idle] advances.
 */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    private val target = SearchTarget(id = "o1", code = "4821", listIndex = 0)
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val clock = MonotonicClock { SystemClock.uptimeMillis() }
    /**
     * Tests compare this list whole, so any unexpected port call fails them.
     */
    private val log = mutableListOf<String>()
    private val store = InMemoryOnboardingStore()
    /**
     * Counts how often the view model asks for a new session.
     */
    private var sessions = 0
    /**
     * Frame timestamps in nanoseconds; each frame adds 100_000_000, i.e. 100 ms.
     */
    private var frameNs = 0L

    private val navigator = object : SearchNavigator {
        override fun onShowFound(targets: List<SearchTarget>) { log += "showFound ${targets.map { it.id }}" }
        override fun onTaken(target: SearchTarget) { log += "taken ${target.id}" }
        override fun onRegularSearch() { log += "regular" }
        override fun onFinished(reason: FinishReason) { log += "finished $reason" }
        override fun requestCameraPermission() { log += "permission" }
        override fun openAppSettings() { log += "settings" }
    }
    /**
     * hasTorch reads this on every access, so flipping it simulates the camera binding.
     */
    private var bound = false
    private val camera = object : CameraPort {
        override val hasTorch get() = bound
        // Reports success and logs the requested state, so the log shows every torch change in
        // order.
        override fun setTorch(enabled: Boolean): Boolean = true.also { log += "torch $enabled" }
        override fun restart() { log += "restart" }
    }
    private val ports = SearchPorts(
        navigator = navigator,
        camera = camera,
        haptics = object : HapticsPort { override fun vibrate(durationMs: Long) { log += "vibrate $durationMs" } },
        sound = object : SoundPort { override fun playFound() { log += "sound" } },
        onboarding = store,
    )

    /**
     * The session is built only when the view model calls the factory; observe wraps the
     * recognizer holder before the session gets it, and each call bumps sessions.
     */
    private fun newVm(config: SearchUiConfig = SearchUiConfig()) = SearchViewModel(
        request = SearchRequest(SearchMode.ORDER, listOf(target), origin = "test"),
        sessionFactory = { listener, observe ->
            sessions++
            DefaultSearchSession(
                warmup = observe(FactoryRecognizerHolder { FakeVisualDigitRecognizer() }),
                scope = scope,
                config = SearchConfig(),
                recognizerConfig = RecognizerConfig(),
                listener = listener,
                clock = clock,
            )
        },
        scope = scope,
        ports = ports,
        config = config,
        clock = clock,
    )

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Every label becomes a fake object in the same box near the centre, so repeated frames show
     * the same object to the tracker.
     */
    private fun SearchViewModel.frame(vararg labels: String) {
        val scene = labels.map { FakeObject(it, NormalizedRect(0.4f, 0.45f, 0.6f, 0.5f)) }
        frameNs += 100_000_000
        val frame = ImageFrame(frameNs, 640, 480, 0, false, PixelFormat.YUV_420_888, buffer = FakeFrameBuffer(scene))
        // onFrame is launched rather than called, and idle then runs it and whatever it schedules.
        scope.launch { onFrame(frame) }
        idle()
    }

    @After fun tearDown() = scope.cancel()

    @Test
    fun onboardingSearchFoundTakeAndFinish() {
        val vm = newVm()
        vm.start()
        idle()
        assertEquals(0, vm.state.value.onboarding?.page)
        assertEquals("no session behind first-run onboarding", 0, sessions)
        vm.onboardingNext()
        vm.onboardingNext()
        idle()
        assertTrue(vm.state.value.onboarding!!.isLast)
        // Finishing the last page marks the store completed, and the single session is created
        // only after that.
        vm.onboardingNext()
        idle()
        assertNull(vm.state.value.onboarding)
        assertTrue(store.isCompleted)
        assertEquals(1, sessions)

        vm.onViewportChanged(1080f, 1440f, previewMirrored = false)
        assertFalse("no flash before the camera binds", vm.state.value.torch.available)
        bound = true
        // A frame with no labels still counts as a camera frame and moves the phase to Searching.
        vm.frame()
        assertTrue("the first frame re-reads the flash", vm.state.value.torch.available)
        assertEquals(SearchPhase.Searching, vm.state.value.phase)
        assertEquals(text(UiMessage.SEARCHING_ORDER), vm.state.value.statusText)
        // Three sightings of the same code bring the phase to Found, with one primary frame and
        // the DONE and WRONG_OBJECT actions.
        repeat(3) { vm.frame("4821") }
        val found = vm.state.value
        assertEquals(SearchPhase.Found(frozen = false), found.phase)
        assertEquals(text(UiMessage.ORDER_CODE, "4821"), found.selection?.code)
        assertEquals(listOf(UiAction.DONE, UiAction.WRONG_OBJECT), found.selection?.actions)
        assertEquals(1, found.frames.size)
        assertTrue(found.frames.single().primary)
        // Two more sightings of the same track add no second vibration; the single vibration lasts
        // 80 ms.
        repeat(2) { vm.frame("4821") }
        assertEquals("one vibration per track, no chime by default", listOf("vibrate 80"), log)

        // DONE ends the search as TAKEN and reaches the navigator through onTaken.
        vm.onAction(UiAction.DONE)
        idle()
        assertEquals(SearchPhase.Finished(FinishReason.TAKEN), vm.state.value.phase)
        assertEquals("a take is reported once, not as a finish", listOf("vibrate 80", "taken o1"), log)
    }

    @Test
    fun pauseAndResume() {
        // With onboarding marked done up front, start opens a session directly.
        store.markCompleted()
        val vm = newVm()
        vm.start()
        vm.frame()
        assertTrue(vm.state.value.canPause)
        // The camera never binds in this test, yet the torch request still reaches the port and
        // logs "torch true".
        vm.toggleTorch()

        vm.togglePause()
        idle()
        var state = vm.state.value
        assertEquals(PauseReason.USER, (state.phase as SearchPhase.Paused).reason)
        assertTrue("a user pause offers resume", state.canPause && state.paused && state.previewFrozen)
        vm.togglePause()
        idle()
        assertEquals(SearchPhase.Searching, vm.state.value.phase)

        // A system pause shows its own text and withholds the pause button; only resume lifts it.
        vm.pause(PauseReason.BACKGROUND)
        idle()
        state = vm.state.value
        assertEquals(text(UiMessage.PAUSED_SYSTEM), (state.phase as SearchPhase.Paused).message)
        assertTrue("no resume button for a system pause", !state.canPause)
        vm.togglePause()
        idle()
        assertTrue("the user cannot lift a system pause", vm.state.value.phase is SearchPhase.Paused)
        vm.resume()
        idle()
        assertEquals(SearchPhase.Searching, vm.state.value.phase)
        assertEquals(text(UiMessage.RESUMED), vm.state.value.notice)
        // Idling for noticeMs clears the resumed notice.
        idle(SearchUiConfig().noticeMs)
        assertNull(vm.state.value.notice)

        vm.pause(PauseReason.THERMAL)
        idle()
        assertEquals(text(UiMessage.DEV_03), (vm.state.value.phase as SearchPhase.Paused).message)
        assertEquals("the thermal pause turns the torch off", listOf("torch true", "torch false"), log)
        vm.resume()
        // FINISH right after resume, with no idle in between, still ends as Finished(BACK) and
        // reports it once to the navigator.
        vm.onAction(UiAction.FINISH)
        idle()
        assertEquals(SearchPhase.Finished(FinishReason.BACK), vm.state.value.phase)
        assertEquals(listOf("torch true", "torch false", "finished BACK"), log)
    }

    @Test
    fun cameraPermissionDenial() {
        store.markCompleted()
        val vm = newVm()
        vm.start()
        idle()
        // A plain denial leaves the error screen up and calls no port.
        vm.onCameraPermissionResult(granted = false)
        idle()
        var phase = vm.state.value.phase as SearchPhase.Error
        assertEquals(DaltadexError.CameraPermissionDenied, phase.error)
        assertEquals(listOf(UiAction.BACK, UiAction.ALLOW_CAMERA), phase.actions)
        assertEquals("the error screen holds; the host is not told to leave", emptyList<String>(), log)
        // ALLOW_CAMERA asks the navigator for the permission at once, before any idle.
        vm.onAction(UiAction.ALLOW_CAMERA)
        assertEquals(listOf("permission"), log)

        vm.onCameraPermissionResult(granted = true)
        idle()
        assertEquals("a grant retries: camera restart and a new session", listOf("permission", "restart"), log)
        assertEquals(2, sessions)
        // After the grant, a frame brings the search back to Searching.
        vm.frame()
        assertEquals(SearchPhase.Searching, vm.state.value.phase)

        // permanentlyDenied turns the same denial into CameraPermissionBlocked, whose screen
        // offers OPEN_SETTINGS.
        vm.onCameraPermissionResult(granted = false, permanentlyDenied = true)
        idle()
        phase = vm.state.value.phase as SearchPhase.Error
        assertEquals(DaltadexError.CameraPermissionBlocked, phase.error)
        vm.onAction(UiAction.OPEN_SETTINGS)
        // BACK from the error screen finishes the search with reason BACK.
        vm.onAction(UiAction.BACK)
        idle()
        assertEquals(listOf("permission", "restart", "settings", "finished BACK"), log)
    }

    @Test
    fun cameraStopsAndMissingFramesEndInErrors() {
        store.markCompleted()
        // With cameraRetryCount 1, the first busy stop is retried and the second becomes an error.
        val vm = newVm(SearchUiConfig(cameraRetryCount = 1))
        vm.start()
        idle()
        vm.onCameraStopped(FrameSourceStop.CameraBusy(CameraClient.EXTERNAL))
        // Idling one retry interval lets the scheduled restart run.
        idle(SearchUiConfig().cameraRetryIntervalMs)
        assertEquals(listOf("restart"), log)
        vm.onCameraStopped(FrameSourceStop.CameraBusy(CameraClient.EXTERNAL))
        idle()
        assertEquals(DaltadexError.CameraBusy, (vm.state.value.phase as SearchPhase.Error).error)

        vm.onAction(UiAction.RETRY)
        // RETRY restarts at once, and idling noFramesMs without frames makes the watchdog restart
        // once more.
        idle(SearchUiConfig().noFramesMs)
        assertEquals("retry restarts, the watchdog restarts once more", listOf("restart", "restart", "restart"), log)
        // A second silent noFramesMs period ends in CameraNoFrames instead of another restart.
        idle(SearchUiConfig().noFramesMs)
        assertEquals(DaltadexError.CameraNoFrames, (vm.state.value.phase as SearchPhase.Error).error)
    }
}
