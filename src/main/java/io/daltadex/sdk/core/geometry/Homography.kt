package io.daltadex.sdk.core.geometry

/**
 * Проективное отображение, заданное 4 парами точек. Используется для
 * развёртки четырёхугольного документа в прямоугольный кроп: для каждого пикселя
 * выхода вычисляется точка-источник и берётся значение исходного пикселя.
 */
class Homography private constructor(
    // Коэффициенты a..h для: u = (a x + b y + c) / (g x + h y + 1); v = (d x + e y + f) / (g x + h y + 1)
    private val m: DoubleArray,
) {
    /**
     * Отображает точку ([x], [y]).
     */
    fun map(x: Float, y: Float): Point {
        // den is 0 for points on the vanishing line. Double division then yields Infinity or NaN,
        // and toFloat keeps it.
        val den = m[6] * x + m[7] * y + 1.0
        val u = (m[0] * x + m[1] * y + m[2]) / den
        val v = (m[3] * x + m[4] * y + m[5]) / den
        return Point(u.toFloat(), v.toFloat())
    }

    companion object {
        /**
         * Строит гомографию, отображающую точки [src] в точки [dst],
         * через 8×8 линейную систему.
         * Порядок точек согласован: i-й [src] отображается в i-й [dst]. Возвращает
         * null, если система вырождена (вырожденные/коллинеарные точки).
         */
        fun fromCorrespondences(src: List<Point>, dst: List<Point>): Homography? {
            require(src.size == 4 && dst.size == 4)
            val a = Array(8) { DoubleArray(9) }
            for (i in 0 until 4) {
                val x = src[i].x.toDouble()
                val y = src[i].y.toDouble()
                val u = dst[i].x.toDouble()
                val v = dst[i].y.toDouble()
                // Each pair gives two rows from u·(g x + h y + 1) = a x + b y + c, with the g/h
                // terms moved left. The same holds for v.
                a[i * 2] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
                a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
            }
            // Метод Гаусса–Жордана с выбором ведущего элемента; последний столбец — правая часть (h33 = 1).
            for (col in 0 until 8) {
                var pivot = col
                // Partial pivoting picks the largest remaining entry in this column to limit
                // rounding error.
                var maxValue = Math.abs(a[pivot][col])
                for (r in col + 1 until 8) {
                    val value = Math.abs(a[r][col])
                    if (maxValue < value) {
                        maxValue = value
                        pivot = r
                    }
                }
                // A pivot below 1e-9 means no unique solution, so null is returned.
                if (Math.abs(a[pivot][col]) < 1e-9) return null
                val tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp
                for (r in 0 until 8) {
                    if (r != col) {
                        val factor = a[r][col] / a[col][col]
                        // Columns before col are already zero in the pivot row, so the update
                        // starts at col.
                        for (k in col until 9) a[r][k] -= factor * a[col][k]
                    }
                }
            }
            // Rows are not normalized during elimination, so each right-hand side is divided by
            // its diagonal here.
            val h = DoubleArray(8) { a[it][8] / a[it][it] }
            return Homography(h)
        }
    }
}
