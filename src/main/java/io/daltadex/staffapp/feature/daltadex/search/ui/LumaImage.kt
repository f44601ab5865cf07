package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Уменьшенный плоский кадр Y-яркости.
 *
 * Чистая структура без Android API.
 */
class LumaImage(
    val width: Int,
    val height: Int,
    /** Y-канал строками по [width], длина ≥ width*height. */
    val luma: ByteArray,
) {
    init {
        require(width > 0 && height > 0) { "Размер Y-канала должен быть положительным" }
        require(luma.size >= width * height) { "Буфер Y-канала меньше ${width}x$height" }
    }

    /**
     * The mask turns a signed byte into brightness 0…255, e.g. byte -1 gives 255; x must stay
     * below width or it reads the next row.
     */
    internal operator fun get(
        x: Int,
        y: Int,
    ): Int = luma[y * width + x].toInt() and BYTE_MASK

    companion object {
        /** Маска байта без знака: Y хранится как signed byte, яркость 0…255. */
        private const val BYTE_MASK: Int = 0xFF

        /** Ширина сетки сэмплирования по умолчанию. */
        const val DEFAULT_SAMPLE_WIDTH: Int = 160

        /**
         * Прореживает Y-плоскость кадра до сетки ≤ [targetWidth] пикселей шириной.
         *
         * Шаг всегда ≥ 1, сэмпл — пикселем строки, которую пережила сетка.
         * Стоимость — O(width*height / step²).
         *
         * @param plane сырой Y-буфер.
         * @param rowStride байт между строками; может превышать [width].
         * @param pixelStride байт между соседними Y-пикселями (обычно 1).
         */
        fun fromPlane(
            plane: ByteArray,
            width: Int,
            height: Int,
            rowStride: Int,
            pixelStride: Int = 1,
            targetWidth: Int = DEFAULT_SAMPLE_WIDTH,
        ): LumaImage {
            require(width > 0 && height > 0 && targetWidth > 0) {
                "Размеры должны быть положительными"
            }
            // One step for both axes keeps the aspect ratio: 640×480 with targetWidth 160 gives
            // step 4 and a 160×120 grid. Narrower frames keep step 1.
            val step = maxOf(1, width / targetWidth)
            val stepWidth = width / step
            // Leftover rows and columns past the last full step are dropped.
            val stepHeight = height / step
            val out = ByteArray(stepWidth * stepHeight)

            var dst = 0
            for (row in 0 until stepHeight) {
                // rowStride skips any padding at the end of a row, so plane must reach the last
                // sampled offset.
                val rowBase = row * step * rowStride
                for (col in 0 until stepWidth) {
                    out[dst++] = plane[rowBase + col * step * pixelStride]
                }
            }
            // A frame much wider than tall can give zero rows, e.g. 1600×5 gives step 10 and
            // height 0, and the constructor then throws.
            return LumaImage(stepWidth, stepHeight, out)
        }
    }
}
