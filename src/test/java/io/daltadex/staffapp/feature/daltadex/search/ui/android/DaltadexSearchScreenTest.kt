/*
 * Renders DaltadexSearchScreen in a plain Robolectric activity from SearchUiState built by the
 * real SearchUiRenderer, then reads what a user would see and tap through the Compose semantics
 * tree. show swaps the state, idles the main looper, forces a layout pass and collects every Text
 * value in the unmerged tree. click looks up a clickable node by its label and invokes its
 * OnClick. The fake SearchScreenActions records most callbacks in calls, so each test checks both
 * the visible texts and the exact callbacks, in order.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.core.FoundSet
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState
import io.daltadex.staffapp.feature.daltadex.search.core.TrackedHit
import io.daltadex.staffapp.feature.daltadex.search.ui.FrameGeometry
import io.daltadex.staffapp.feature.daltadex.search.ui.ScreenModel
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchPhase
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiConfig
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiRenderer
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiState
import io.daltadex.staffapp.feature.daltadex.search.ui.UiAction
import io.daltadex.staffapp.feature.daltadex.search.ui.ViewportSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Compose screen in a plain activity, read through its semantics tree. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DaltadexSearchScreenTest {
    private val renderer = SearchUiRenderer(SearchUiConfig())
    private val o1 = SearchTarget(id = "o1", code = "4821", listIndex = 0)
    private val o2 = SearchTarget(id = "o2", code = "5555", listIndex = 1)
    private val calls = mutableListOf<String>()
    /**
     * Viewport and tap callbacks are ignored; every other callback appends a label to calls.
     */
    private val actions = object : SearchScreenActions {
        override fun onAction(action: UiAction) { calls += "action $action" }
        override fun onBack() { calls += "back" }
        override fun onViewportChanged(width: Float, height: Float, previewMirrored: Boolean) = Unit
        override fun onTap(point: ViewPoint) = Unit
        override fun onboardingNext() { calls += "next" }
        override fun completeOnboarding() { calls += "skip" }
        override fun togglePause() { calls += "pause" }
        override fun toggleTorch() { calls += "torch" }
        override fun openHelp() { calls += "help" }
        override fun showFound() { calls += "showFound" }
        override fun togglePanel() { calls += "panel" }
        override fun selectTrack(trackId: Long?) { calls += "select $trackId" }
    }
    // Starts in Searching: the default Initializing phase spins forever, and idling would never end.
    private val state = mutableStateOf(SearchUiState(phase = SearchPhase.Searching))
    private val root: ViewRootForTest = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().run {
        setContent { DaltadexSearchScreen(state.value, actions, preview = { modifier, _ -> Box(modifier) }) }
        idle()
        composeRoot(window.decorView)!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth-first search of the view hierarchy for the first view that implements ViewRootForTest.
     */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Pre-order list of a node and all its descendants; by default it walks the unmerged tree, so
     * every Text sits on its own node.
     */
    private fun nodes(n: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    private fun show(model: ScreenModel): List<String> {
        state.value = renderer.render(model)
        idle()
        // Lazy rows are composed only when measured; the looper alone does not lay the new state out.
        root.measureAndLayoutForTest()
        // A node can hold several text pieces, and all of them are flattened into one list of
        // strings.
        return nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    private fun click(label: String) {
        // Searches the merged tree, where a clickable node carries its children's text, so the
        // label and OnClick sit on one node; first throws if no node matches.
        nodes(root.semanticsOwner.rootSemanticsNode).first {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true &&
                it.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the click's effects run before the test reads calls.
        idle()
    }

    @Test
    fun searchingShowsTheModeStatus() {
        // A searching ORDER session must show the ORDER status text.
        val texts = show(ScreenModel(SearchMode.ORDER, listOf(o1), session = SessionState.Searching(FoundSet.empty(1), 10_000)))
        assertTrue(texts.toString(), "Наведите камеру на полку с заказами" in texts)
    }

    @Test
    fun foundShowsTheResultsPanel() {
        val square = listOf(NormalizedPoint(0.4f, 0.4f), NormalizedPoint(0.6f, 0.4f), NormalizedPoint(0.6f, 0.5f), NormalizedPoint(0.4f, 0.5f))
        // The hit is visible, highlighted and ranked first, with a square polygon placed inside
        // the 640 by 480 frame.
        val hit = TrackedHit(trackId = 7, target = o1, polygon = square, confidence = 0.9f, rank = 1, visible = true,
            firstSeenMs = 0, lastSeenMs = 0, hits = 3, highlighted = true)
        val texts = show(
            ScreenModel(
                SearchMode.SECTOR, listOf(o1, o2),
                session = SessionState.Found(FoundSet(listOf(hit), total = 2), frozen = false),
                frame = FrameGeometry(640, 480), viewport = ViewportSize(1080f, 2400f), panelExpanded = true,
            ),
        )
        // One of two targets is found, so 4821 is listed under found and 5555 under not found,
        // each once, next to the header count and both panel buttons.
        for (t in listOf("Найдено 1 из 2", "Скрыть", "Найдено: 1", "Заказ 4821", "Не найдено: 1", "Заказ 5555", "Показать найденные")) {
            assertTrue("$t in $texts", t in texts)
        }
        // Clicking the show-found button and then the 4821 row calls showFound and then
        // selectTrack with the hit's track id, 7.
        click("Показать найденные")
        click("Заказ 4821")
        assertEquals(listOf("showFound", "select 7"), calls)
    }

    @Test
    fun errorShowsCodeMessageAndActions() {
        // A local CameraPermissionDenied error shows its code CAM_01, its message, and both the
        // BACK and ALLOW_CAMERA buttons.
        val texts = show(ScreenModel(SearchMode.ORDER, listOf(o1), localError = DaltadexError.CameraPermissionDenied))
        for (t in listOf("Код ошибки: CAM_01", "Для поиска нужен доступ к камере", "Назад", "Разрешить")) {
            assertTrue("$t in $texts", t in texts)
        }
        // The allow button reports ALLOW_CAMERA through onAction rather than through a separate
        // callback.
        click("Разрешить")
        assertEquals(listOf("action ALLOW_CAMERA"), calls)
    }
}
