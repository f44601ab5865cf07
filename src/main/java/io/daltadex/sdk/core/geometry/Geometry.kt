package io.daltadex.sdk.core.geometry

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Примитивы computational geometry: выпуклая оболочка, минимальный описывающий прямоугольник, площадь, поворот. */
object Geometry {

    private const val EPSILON = 1e-6f

    /**
     * Выпуклая оболочка (Andrew monotone chain), против часовой стрелки.
     * Для n < 3 возвращает входные точки (дедуплицированные).
     */
    fun convexHull(points: List<Point>): List<Point> {
        // Monotone chain needs points sorted by x, then y, with no duplicates.
        val pts = points.distinct().sortedWith(compareBy({ it.x }, { it.y }))
        if (pts.size < 3) return pts

        val lower = ArrayList<Point>()
        for (p in pts) {
            // Using <= 0 also drops collinear points, so only corner vertices remain. With three
            // or more all-collinear points, the result is just the two endpoints.
            while (lower.size >= 2 &&
                cross(lower[lower.size - 2], lower.last(), p) <= 0
            ) {
                lower.removeAt(lower.size - 1)
            }
            lower.add(p)
        }

        val upper = ArrayList<Point>()
        for (p in pts.asReversed()) {
            while (upper.size >= 2 &&
                cross(upper[upper.size - 2], upper.last(), p) <= 0
            ) {
                upper.removeAt(upper.size - 1)
            }
            upper.add(p)
        }

        // Each chain's last point is the other chain's first, so both are dropped to avoid
        // duplicates.
        return lower.dropLast(1) + upper.dropLast(1)
    }

    private fun cross(o: Point, a: Point, b: Point): Float =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    /**
     * Минимальный по площади *повёрнутый* прямоугольник, описывающий [hull]
     * (каллипер: у оптимального мин-прямоугольника одна сторона лежит на грани оболочки).
     */
    fun minAreaRect(hull: List<Point>): RotatedRect {
        require(hull.isNotEmpty())
        // A single point gives a zero-size rectangle with the X axis.
        if (hull.size == 1) return RotatedRect(hull[0], 0f, 0f, Point(1f, 0f))

        var best: RotatedRect? = null
        for (i in hull.indices) {
            val a = hull[i]
            val b = hull[(i + 1) % hull.size]
            val edge = b - a
            val len = edge.length()
            // Edges of near-zero length give no usable direction.
            if (len < EPSILON) continue
            val u = edge * (1f / len)      // единичный вдоль ребра
            val v = Point(-u.y, u.x)        // единичный перпендикулярно

            var minU = Float.MAX_VALUE
            var maxU = -Float.MAX_VALUE
            var minV = Float.MAX_VALUE
            var maxV = -Float.MAX_VALUE
            for (p in hull) {
                val pu = p.dot(u)
                val pv = p.dot(v)
                if (pu < minU) minU = pu
                if (pu > maxU) maxU = pu
                if (pv < minV) minV = pv
                if (pv > maxV) maxV = pv
            }
            val w = maxU - minU
            val h = maxV - minV
            // The strict < keeps the first edge found when areas tie.
            if (best == null || w * h < best.area) {
                // u and v are orthonormal, so the projection midpoints convert back to frame
                // coordinates this way.
                val center = u * ((minU + maxU) / 2f) + v * ((minV + maxV) / 2f)
                best = RotatedRect(center, w, h, u)
            }
        }
        // This covers hulls where every edge is shorter than EPSILON.
        return best ?: RotatedRect(hull[0], 0f, 0f, Point(1f, 0f))
    }

    /** Площадь простого полигона (формула шнурка), в единицах² координат. */
    fun polygonArea(points: List<Point>): Float {
        var s = 0f
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            s += a.x * b.y - b.x * a.y
        }
        // abs makes the result independent of vertex order. A unit square gives 1. An empty list
        // gives 0.
        return abs(s) / 2f
    }

    /** Точка [p], повёрнутая на [radians] вокруг начала координат. */
    fun rotate(p: Point, radians: Float): Point {
        val c = cos(radians)
        val s = sin(radians)
        return Point(p.x * c - p.y * s, p.x * s + p.y * c)
    }

    /** Угол вектора в градусах (-180..180). */
    fun angleDegrees(v: Point): Float =
        (kotlin.math.atan2(v.y, v.x) * 180.0 / PI).toFloat()
}
