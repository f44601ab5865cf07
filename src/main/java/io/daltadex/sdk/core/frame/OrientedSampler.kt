package io.daltadex.sdk.core.frame

import kotlin.math.floor

/**
 * Сэмплирует [ReadableFrameBuffer] в координатах *ориентированного* кадра.
 *
 * Ориентированные координаты — это координаты сырого кадра с камеры, к которому
 * применены поворот на [rotationDegrees] и (при [mirrored]) зеркалирование по X.
 * Сами пиксели при этом берутся из исходного сенсорного кадра через обратное отображение.
 */
class OrientedSampler(
    private val buffer: ReadableFrameBuffer,
    private val rotationDegrees: Int,
    private val mirrored: Boolean,
) {
    private val sensorW = buffer.width.toFloat()
    private val sensorH = buffer.height.toFloat()

    /** Ширина ориентированного кадра. */
    val width: Int = if (rotationDegrees % 180 == 0) buffer.width else buffer.height

    /** Высота ориентированного кадра. */
    val height: Int = if (rotationDegrees % 180 == 0) buffer.height else buffer.width

    /** Переводит ориентированную точку в координату сырого сенсорного кадра по X. */
    fun toSensorX(x: Float, y: Float): Float {
        // Mirroring uses the oriented width and is undone before the rotation.
        val ox = if (mirrored) width - x else x
        // Example at 90°: oriented (x, y) maps to sensor (y, sensorH − x). On a 640×480 sensor,
        // oriented (0, 0) maps to sensor (0, 480). Values other than 90, 180 and 270 are treated
        // as no rotation.
        return when (rotationDegrees) {
            90 -> y
            180 -> sensorW - ox
            270 -> sensorW - y
            else -> ox
        }
    }

    /** Переводит ориентированную точку в координату сырого сенсорного кадра по Y. */
    fun toSensorY(x: Float, y: Float): Float {
        val ox = if (mirrored) width - x else x
        return when (rotationDegrees) {
            90 -> sensorH - ox
            180 -> sensorH - y
            270 -> ox
            else -> y
        }
    }

    /** Ближайший пиксель в ориентированной точке, 0xRRGGBB. */
    fun nearest(x: Float, y: Float): Int {
        // toInt truncates and coerceIn clamps, so points outside the frame read the nearest edge
        // pixel.
        val sx = toSensorX(x, y).toInt().coerceIn(0, buffer.width - 1)
        val sy = toSensorY(x, y).toInt().coerceIn(0, buffer.height - 1)
        return buffer.rgb(sx, sy)
    }

    /** Билинейная выборка в ориентированной точке; записывает [R, G, B] (0..255) в [out]. */
    fun bilinear(x: Float, y: Float, out: FloatArray) {
        // Shifting by 0.5 puts pixel centres on integers, so a point at a pixel's centre takes
        // that pixel with weight 1.
        val fx = toSensorX(x, y) - 0.5f
        val fy = toSensorY(x, y) - 0.5f
        // floor rather than toInt, so -0.3 becomes -1 and the weights stay in 0..1.
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val ax = fx - x0
        val ay = fy - y0
        val maxX = buffer.width - 1
        val maxY = buffer.height - 1
        // Clamping makes the border pixels repeat outward.
        val xa = x0.coerceIn(0, maxX)
        val xb = (x0 + 1).coerceIn(0, maxX)
        val ya = y0.coerceIn(0, maxY)
        val yb = (y0 + 1).coerceIn(0, maxY)
        val p00 = buffer.rgb(xa, ya)
        val p10 = buffer.rgb(xb, ya)
        val p01 = buffer.rgb(xa, yb)
        val p11 = buffer.rgb(xb, yb)
        for (c in 0..2) {
            // The shift is 16, 8 and 0 for R, G and B.
            val shift = 16 - c * 8
            val v00 = ((p00 shr shift) and 0xFF).toFloat()
            val v10 = ((p10 shr shift) and 0xFF).toFloat()
            val v01 = ((p01 shr shift) and 0xFF).toFloat()
            val v11 = ((p11 shr shift) and 0xFF).toFloat()
            val top = v00 + (v10 - v00) * ax
            val bottom = v01 + (v11 - v01) * ax
            out[c] = top + (bottom - top) * ay
        }
    }
}
