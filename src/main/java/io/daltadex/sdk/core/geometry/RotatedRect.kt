package io.daltadex.sdk.core.geometry

/** Повёрнутый прямоугольник: центр, размеры [width] × [height] и ось стороны [width]. */
data class RotatedRect(
    val center: Point,
    val width: Float,
    val height: Float,
    val axis: Point, // единичный вектор вдоль стороны width
) {
    val area: Float get() = width * height

    /** Четыре угла, по часовой стрелке от «верхнего левого» (по отрицательной оси v). */
    fun corners(): List<Point> {
        val u = axis * (width / 2f)
        // v is axis turned +90°, which fixes the corner order below. In expanded, center and axis
        // stay the same. A negative delta shrinks the size and can make it negative.
        val v = Point(-axis.y, axis.x) * (height / 2f)
        return listOf(
            center - u - v,
            center + u - v,
            center + u + v,
            center - u + v,
        )
    }

    /** Расширяет прямоугольник на [delta] с каждой стороны (ширина и высота растут на 2·delta). */
    fun expanded(delta: Float): RotatedRect = copy(
        width = width + 2f * delta,
        height = height + 2f * delta,
    )
}
