/*
 * Draws one outlined polygon per FrameBoxUi on a Canvas, then places a tappable numbered label
 * near each box's top-left corner. The root Box reports its pixel size through onViewport. Taps
 * that no label consumes go to onTap as a ViewPoint in that same pixel space. A label tap calls
 * onSelect with that box's trackId. Box points and bounds are drawn as raw pixel coordinates of
 * this Box, and FrameLabel builds the badge, optional place text and warning mark for one box.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.search.ui.FrameBoxUi
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText
import kotlin.math.roundToInt

@Composable
fun FrameOverlay(
    frames: List<FrameBoxUi>,
    onViewport: (w: Float, h: Float) -> Unit,
    onTap: (ViewPoint) -> Unit,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = DaltadexDimens
    // Resolved once per composition and shared by every label as its click action label for
    // accessibility services.
    val selectLabel = resolve(UiText(UiMessage.A11Y_FRAME_SELECT))
    val density = LocalDensity.current
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .onSizeChanged { onViewport(it.width.toFloat(), it.height.toFloat()) }
                .pointerInput(Unit) {
                    // tap.x and tap.y are relative to this Box, the same space whose size
                    // onViewport reports.
                    detectTapGestures { tap -> onTap(ViewPoint(tap.x, tap.y)) }
                },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            frames.forEach { box ->
                val path =
                    Path().apply {
                        // The first point starts the path and each later point adds an edge.
                        // close() then joins the last point back to the first, so an empty points
                        // list gives an empty path that draws nothing.
                        box.points.forEachIndexed { index, point ->
                            if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                        }
                        close()
                    }
                // A selected box that is not primary still gets the glow and the thicker stroke,
                // but it keeps the secondary colour at the stroke drawn below.
                val emphasized = box.primary || box.selected
                val strokeWidth = if (emphasized) d.framePrimaryStroke.toPx() else d.frameStroke.toPx()
                if (emphasized) {
                    // A wide translucent halo is drawn first, then a faint fill over the interior,
                    // so both sit underneath the outline and the coloured stroke.
                    drawPath(path, color = DaltadexColors.framePrimary.copy(alpha = 0.22f), style = Stroke(width = strokeWidth + d.frameGlow.toPx(), join = StrokeJoin.Round))
                    drawPath(path, color = DaltadexColors.framePrimary.copy(alpha = 0.08f))
                }
                // A stroke is centred on the path, so adding frameOutlineExtra twice shows that
                // much outline on each side. For example, a 3px stroke with 1.5px extra gives a
                // 6px outline with 1.5px visible on both edges.
                drawPath(path, color = DaltadexColors.frameOutline, style = Stroke(width = strokeWidth + d.frameOutlineExtra.toPx() * 2, join = StrokeJoin.Round))
                drawPath(path, color = if (box.primary) DaltadexColors.framePrimary else DaltadexColors.frameSecondary, style = Stroke(width = strokeWidth, join = StrokeJoin.Round))
                // The selection dot sits on the bounds' top-right corner, not on a polygon vertex.
                if (box.selected) drawCircle(color = DaltadexColors.framePrimary, radius = 6.dp.toPx(), center = Offset(box.bounds.right, box.bounds.top))
            }
        }
        // Labels are declared after the Canvas, so they are drawn above it and receive taps before
        // the parent's tap detector.
        frames.forEach { box ->
            val description = resolve(box.description)
            // Shifts the label 14dp left and 18dp up from the bounds' top-left, converted to
            // pixels and rounded. At density 2 with left 100 and top 50, the label lands at (72,
            // 14).
            val labelOffset = IntOffset((box.bounds.left - with(density) { 14.dp.toPx() }).roundToInt(), (box.bounds.top - with(density) { 18.dp.toPx() }).roundToInt())
            // The minimum size keeps a touch target of at least minTouch even when the label
            // content is smaller.
            Box(
                modifier =
                    Modifier
                        .offset { labelOffset }
                        .sizeIn(minWidth = d.minTouch, minHeight = d.minTouch)
                        .semantics {
                            contentDescription = description
                            selected = box.selected
                        }
                        .clickable(
                            role = Role.Button,
                            onClickLabel = selectLabel,
                        ) { onSelect(box.trackId) },
            ) { FrameLabel(box) }
        }
    }
}

@Composable
private fun FrameLabel(box: FrameBoxUi) {
    // One accent colour is used for both the badge fill and the chip border, so the label matches
    // the frame's stroke colour.
    val accent = if (box.primary) DaltadexColors.framePrimary else DaltadexColors.frameSecondary
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier =
                Modifier
                    .size(DaltadexDimens.rankBadge)
                    .background(accent, CircleShape)
                    .border(2.dp, DaltadexColors.frameOutline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = box.number.toString(),
                color = DaltadexColors.onFrame,
                fontSize = if (box.primary) 16.sp else 14.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = DaltadexFonts.display,
            )
        }
        // The chip is composed only when there is something to put in it.
        if (box.placeLabel != null || box.similar) {
            Row(
                modifier =
                    Modifier
                        .padding(start = 4.dp)
                        .background(DaltadexColors.glass, RoundedCornerShape(10.dp))
                        .border(1.dp, accent, RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                box.placeLabel?.let { label ->
                    Text(text = resolve(label), color = DaltadexColors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                if (box.similar) {
                    // The leading space separates the warning mark from any place text before it.
                    Text(text = " !", color = DaltadexColors.warning, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
