/*
 * Defines a catalogue of white line-art ImageVector glyphs from inline SVG path strings. Each
 * public value hands its name and path data to line, which parses the text with addPathNodes and
 * strokes it on a 24 by 24 viewport. The circle helper returns path text that callers splice into
 * those strings. All values are built when the object is first accessed, and DaltadexIcons
 * re-exports a few of them under screen-level names.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** 24dp white line glyphs with round caps and joins. */
object DaltadexLineIcons {
    /**
     * Upper-case commands are absolute and lower-case ones are relative to the previous point. The
     * shaft runs from x 19 to x 5 at y 12. The head starts at (11,6), moves by (-6,6) to (5,12),
     * then by (6,6) to (11,18).
     */
    val arrowLeft: ImageVector = line("arrowLeft", "M19 12H5M11 6l-6 6 6 6")
    val arrowRight: ImageVector = line("arrowRight", "M5 12h14M13 6l6 6-6 6")
    val scan: ImageVector = line(
        "scan",
        "M4 8V6a2 2 0 0 1 2-2h2M16 4h2a2 2 0 0 1 2 2v2M20 16v2a2 2 0 0 1-2 2h-2M8 20H6a2 2 0 0 1-2-2v-2M7 12h10",
    )
    /**
     * circle(11f, 11f, 7f) yields "M4.0 11.0a7.0 7.0 0 1 0 14.0 0a7.0 7.0 0 1 0 -14.0 0", two half
     * arcs round (11,11) spanning x 4 to 18. Its leading M lets the handle subpath be appended
     * without a separator.
     */
    val search: ImageVector = line("search", circle(11f, 11f, 7f) + "M20 20l-3.5-3.5")
    val box: ImageVector = line("box", "M21 8L12 3 3 8l9 5 9-5ZM3 8v8l9 5 9-5V8M12 13v8")
    val shoe: ImageVector = line("shoe", "M3 17V9l5 2.5L10.5 9l2 3.5 5 1.5a4 4 0 0 1 3.5 3V17H3ZM3 20h18")
    val basket: ImageVector = line("basket", "M3 10h18M5 10l1.5 9a1 1 0 0 0 1 1h9a1 1 0 0 0 1-1l1.5-9M9 10l3-6 3 6M10 14v3M14 14v3")
    val unpack: ImageVector = line("unpack", "M4 11v8a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-8M2 11h20M12 3v10M8 7l4-4 4 4")
    /**
     * Moving only 0.01 units from (7.5,7.5) leaves a near-zero segment that the round cap turns
     * into a dot two units wide. The alert, list and help glyphs use the same trick.
     */
    val tag: ImageVector = line("tag", "M20.6 13.4l-7.2 7.2a2 2 0 0 1-2.8 0L3 13V3h10l7.6 7.6a2 2 0 0 1 0 2.8ZM7.5 7.5h0.01")
    val clipboard: ImageVector = line(
        "clipboard",
        "M9 3h6v3H9ZM9 4.5H6a1 1 0 0 0-1 1V20a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1V5.5a1 1 0 0 0-1-1h-3M9 13.5l2 2 4-4",
    )
    val grid: ImageVector = line(
        "grid",
        "M5.5 4h4A1.5 1.5 0 0 1 11 5.5v4A1.5 1.5 0 0 1 9.5 11h-4A1.5 1.5 0 0 1 4 9.5v-4A1.5 1.5 0 0 1 5.5 4ZM14.5 4h4A1.5 1.5 0 0 1 20 5.5v4a1.5 1.5 0 0 1-1.5 1.5h-4A1.5 1.5 0 0 1 13 9.5v-4A1.5 1.5 0 0 1 14.5 4ZM5.5 13h4a1.5 1.5 0 0 1 1.5 1.5v4A1.5 1.5 0 0 1 9.5 20h-4A1.5 1.5 0 0 1 4 18.5v-4A1.5 1.5 0 0 1 5.5 13ZM14.5 13h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5Z",
    )
    val history: ImageVector = line("history", "M3 12a9 9 0 1 0 2.6-6.4L3 8M3 3v5h5M12 7v5l3 2")
    /**
     * The gaps in the slider lines, x 13 to 17 on the top line and x 7 to 11 on the bottom one,
     * match the radius-2 knobs centred at x 15 and x 9.
     */
    val tune: ImageVector = line(
        "tune",
        "M4 7h9M17 7h3M4 17h3M11 17h9${circle(15f, 7f, 2f)}${circle(9f, 17f, 2f)}",
    )
    val home: ImageVector = line("home", "M3 11l9-7 9 7M5 9.5V20h5v-5h4v5h5V9.5")
    val flash: ImageVector = line("flash", "M13 2L4.5 13.5H11L10 22l8.5-11.5H12L13 2Z")
    val pause: ImageVector = line("pause", "M9 5v14M15 5v14")
    val play: ImageVector = line("play", "M8 5v14l11-7Z")
    val check: ImageVector = line("check", "M5 12.5l4.5 4.5L19 7")
    val close: ImageVector = line("close", "M6 6l12 12M18 6L6 18")
    val alert: ImageVector = line("alert", "M12 3.5L22 20H2L12 3.5ZM12 10v4.5M12 17.5v0.01")
    val cloudOff: ImageVector = line("cloudOff", "M8.4 8.2A6 6 0 0 1 18.7 11.2 3.5 3.5 0 0 1 19.8 17.6M16 18H7a4 4 0 0 1-1.7-7.6M3 3l18 18")
    /** Placeholder glyph (a plain circle) until a drawn cloud-done icon exists. */
    val cloudDone: ImageVector = line("cloudDone", circle(12f, 12f, 8f))
    val cameraOff: ImageVector = line(
        "cameraOff",
        "M3 3l18 18M9.5 5H15l1.5 2H19a2 2 0 0 1 2 2v8.5M17.5 20H5a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2h1.5M9.8 10.2a3 3 0 0 0 4 4",
    )
    /**
     * Radius 9 about (12,12) spans 3 to 21, so the 1-unit half-stroke still stays inside the
     * 24-unit viewport.
     */
    val clock: ImageVector = line("clock", circle(12f, 12f, 9f) + "M12 7v5l3 2")
    val sun: ImageVector = line(
        "sun",
        "${circle(12f, 12f, 4f)}M12 2v2M12 20v2M4.9 4.9l1.4 1.4M17.7 17.7l1.4 1.4M2 12h2M20 12h2M4.9 19.1l1.4-1.4M17.7 6.3l1.4-1.4",
    )
    val shield: ImageVector = line("shield", "M12 3L4 6v6c0 4.5 3.4 8 8 9 4.6-1 8-4.5 8-9V6l-8-3ZM9 12l2 2 4-4")
    val list: ImageVector = line("list", "M9 6h11M9 12h11M9 18h11M4 6h0.01M4 12h0.01M4 18h0.01")
    val vibrate: ImageVector = line(
        "vibrate",
        "M10 3h4a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2h-4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2ZM4 8v8M20 8v8",
    )
    val volume: ImageVector = line(
        "volume",
        "M4 9v6h4l5 4V5L8 9H4ZM16.5 8.5a5 5 0 0 1 0 7M19 6a8.5 8.5 0 0 1 0 12",
    )
    val chip: ImageVector = line(
        "chip",
        "M8 6h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2ZM9 2v4M15 2v4M9 18v4M15 18v4M2 9h4M2 15h4M18 9h4M18 15h4M10 10h4v4h-4Z",
    )
    val chevronRight: ImageVector = line("chevronRight", "M9 5l7 7-7 7")
    val move: ImageVector = line(
        "move",
        "M12 3v18M3 12h18M9 6l3-3 3 3M9 18l3 3 3-3M6 9l-3 3 3 3M18 9l3 3-3 3",
    )
    val phone: ImageVector = line("phone", "M8.5 2.5h7A2.5 2.5 0 0 1 18 5v14a2.5 2.5 0 0 1-2.5 2.5h-7A2.5 2.5 0 0 1 6 19V5a2.5 2.5 0 0 1 2.5-2.5ZM11 18.5h2")
    val refresh: ImageVector = line("refresh", "M20 11a8 8 0 1 0-2.3 5.7M20 4v7h-7")
    /**
     * Compact numbers follow SVG rules, so "c-.6.3-1 .9-1 1.6" reads as relative control points
     * (-0.6,0.3) and (-1,0.9) with end point (-1,1.6).
     */
    val help: ImageVector = line("help", "${circle(12f, 12f, 9f)}M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .9-1 1.6v.6M12 17h0.01")
    val user: ImageVector = line("user", "${circle(12f, 8f, 4f)}M4 21a8 8 0 0 1 16 0")

    /**
     * The viewport and default size are both 24, so one path unit is one dp at default size and
     * scales with any other requested size. Only a stroke is set, and fill stays at the addPath
     * default of none. Closed subpaths ending in Z therefore draw as outlines, always in white.
     */
    private fun line(name: String, pathData: String): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /** SVG path data for a full circle, drawn as two half-circle arcs. */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"
}
