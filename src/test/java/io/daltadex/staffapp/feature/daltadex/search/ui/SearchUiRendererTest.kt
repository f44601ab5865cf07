/*
 * Tests how SearchUiRenderer and ErrorCatalog turn a ScreenModel into what the screen shows: the
 * phase, the message, the offered actions and whether pause is available. Errors are first checked
 * one by one against an expected table. Whole models with a failed or running session come next,
 * then pauses for each reason. Everything here is pure, so each assertion renders a fresh model
 * and needs no Android runtime.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.core.FoundSet
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchUiRendererTest {
    /**
     * One renderer with the default config and a single ORDER target serve every test.
     */
    private val renderer = SearchUiRenderer(SearchUiConfig())
    private val targets = listOf(SearchTarget(id = "o1", code = "4821", listIndex = 0))

    /**
     * The cast fails the test outright if the model does not render as an error phase.
     */
    private fun errorScreen(error: DaltadexError, mode: SearchMode = SearchMode.ORDER) =
        renderer.phase(ScreenModel(mode, targets, localError = error)) as SearchPhase.Error

    @Test
    fun eachErrorGetsItsScreen() {
        val back = listOf(UiAction.BACK)
        val retry = listOf(UiAction.BACK, UiAction.RETRY)
        // Each error maps to its message and its buttons in display order; every action list here
        // starts with BACK.
        val expected = mapOf(
            DaltadexError.CameraPermissionDenied to (UiMessage.CAM_01 to listOf(UiAction.BACK, UiAction.ALLOW_CAMERA)),
            DaltadexError.CameraPermissionBlocked to (UiMessage.CAM_02 to listOf(UiAction.BACK, UiAction.OPEN_SETTINGS)),
            DaltadexError.CameraBusy to (UiMessage.CAM_03 to retry),
            DaltadexError.CameraUnavailable to (UiMessage.CAM_04 to retry),
            DaltadexError.CameraInterrupted to (UiMessage.CAM_05 to retry),
            DaltadexError.CameraNoFrames to (UiMessage.CAM_06 to retry),
            DaltadexError.DeviceUnsupported to (UiMessage.DEV_01 to back),
            DaltadexError.DeviceOverheated to (UiMessage.DEV_03 to retry),
            DaltadexError.ModelLoadFailed to (UiMessage.MDL_01 to retry),
            DaltadexError.ModelCorrupted to (UiMessage.SES_01_ORDERS to back),
            DaltadexError.ModelIncompatible to (UiMessage.MDL_03 to back),
            DaltadexError.LicenseInvalid to (UiMessage.LIC_01 to back),
            DaltadexError.OutOfMemory to (UiMessage.SES_01_ORDERS to retry),
            DaltadexError.EngineCrashed to (UiMessage.SYS_03 to retry),
            DaltadexError.TooDark to (UiMessage.IMG_01 to retry),
            DaltadexError.TooSkewed to (UiMessage.IMG_05 to retry),
        )
        // Passing error.name as the assertion message names the failing entry.
        for ((error, screen) in expected) {
            val phase = errorScreen(error)
            assertEquals(error, phase.error)
            assertEquals(error.code, phase.code)
            assertEquals(error.name, text(screen.first), phase.message)
            assertEquals(error.name, screen.second, phase.actions)
        }
        // Every error has a screen, and one without its own text takes the mode's session text.
        DaltadexError.entries.forEach { assertEquals(it.code, errorScreen(it).code) }
        // The same error in SHOES mode switches to that mode's session text.
        assertEquals(text(UiMessage.SES_01_SHOES), errorScreen(DaltadexError.OutOfMemory, SearchMode.SHOES).message)
    }

    @Test
    fun failedSessionAndLocalErrorTakeTheErrorScreen() {
        val failed = ScreenModel(SearchMode.ORDER, targets, session = SessionState.Failed(DaltadexError.LicenseInvalid))
        // A session that failed and a local error of the same kind render the same phase.
        assertEquals(errorScreen(DaltadexError.LicenseInvalid), renderer.render(failed).phase)
        // A local error outranks a running search: its frames and selection go.
        val found = FoundSet(emptyList(), total = 1)
        val state = renderer.render(
            ScreenModel(SearchMode.ORDER, targets, session = SessionState.Found(found, frozen = false), localError = DaltadexError.CameraBusy),
        )
        assertEquals(DaltadexError.CameraBusy, (state.phase as SearchPhase.Error).error)
        assertNull(state.selection)
        // Pause is not offered on the error screen either.
        assertFalse(state.canPause)
    }

    @Test
    fun onlyNoticeErrorsAreNotices() {
        // LowBattery is a notice and CameraBusy a full screen; DeviceDegraded carries DEV_04 text,
        // while ClockChanged presents no message.
        assertEquals(ErrorKind.NOTICE, ErrorCatalog.present(DaltadexError.LowBattery, SearchMode.ORDER).kind)
        assertEquals(text(UiMessage.DEV_04), ErrorCatalog.present(DaltadexError.DeviceDegraded, SearchMode.ORDER).message)
        assertNull("a notice without text is not shown", ErrorCatalog.present(DaltadexError.ClockChanged, SearchMode.ORDER).message)
        assertEquals(ErrorKind.SCREEN, ErrorCatalog.present(DaltadexError.CameraBusy, SearchMode.ORDER).kind)
    }

    @Test
    fun pausesOfferWhatTheyCanUndo() {
        val found = FoundSet(emptyList(), total = 1)
        // Every pause wraps the same found set; only the reason and the retry flag vary.
        fun paused(reason: PauseReason, cameraLostRetry: Boolean = false) = renderer.render(
            ScreenModel(SearchMode.ORDER, targets, session = SessionState.Paused(found, reason), cameraLostRetry = cameraLostRetry),
        )
        // A user pause keeps the pause button active, and a call pause does not.
        assertTrue(paused(PauseReason.USER).canPause)
        assertFalse(paused(PauseReason.CALL).canPause)
        // Losing the camera offers retry only when the model's cameraLostRetry flag is set, and
        // then shows the CAM_05 text.
        assertFalse((paused(PauseReason.CAMERA_LOST).phase as SearchPhase.Paused).retryAvailable)
        val lost = paused(PauseReason.CAMERA_LOST, cameraLostRetry = true).phase as SearchPhase.Paused
        assertEquals(text(UiMessage.CAM_05), lost.message)
        assertTrue(lost.retryAvailable)
        // An overlay pause shows no message.
        assertNull((paused(PauseReason.OVERLAY).phase as SearchPhase.Paused).message)
    }
}
