package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.activity.ComponentActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Reads and drives the Compose content of an activity under Robolectric without ui-test: the
 * semantics tree of its window, its click and text actions, the main looper.
 */
internal class ComposeWindow(val activity: ComponentActivity) {

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        layOut()
    }

    /**
     * Robolectric draws nothing, and a device's draw is where Compose lays out a changed view; what
     * the layout posts runs too, so that no test ends with it pending.
     */
    fun layOut() {
        root()?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles (and lets background threads run) until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("$what; texts: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun texts(): List<String> = root()?.let { r ->
        all(r.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }.orEmpty()

    fun shows(text: String): Boolean = text in texts()

    /** The clickable node whose merged texts or description include [label]. */
    fun click(label: String) {
        val node = merged().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && label in labels(n)
        } ?: throw AssertionError("nothing clickable shows \"$label\"; texts: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps the first clickable node. */
    fun tap() {
        merged().first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun clickable(label: String): Boolean =
        merged().any { it.config.getOrNull(SemanticsActions.OnClick) != null && label in labels(it) }

    /** Types into the only text field on screen. */
    fun type(text: String) {
        val field = merged().single { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun <T : View> view(type: Class<T>, from: View = activity.window.decorView): T? {
        if (type.isInstance(from)) return type.cast(from)
        if (from is ViewGroup) for (i in 0 until from.childCount) view(type, from.getChildAt(i))?.let { return it }
        return null
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun merged(): List<SemanticsNode> = root()?.let { all(it.semanticsOwner.rootSemanticsNode) }.orEmpty()

    private fun root(): ViewRootForTest? = find(activity.window.decorView)

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
}
