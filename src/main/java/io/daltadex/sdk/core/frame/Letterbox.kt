package io.daltadex.sdk.core.frame

/**
 * Отображение «координаты входа модели» → «координаты кадра» для прямоугольной
 * области [left, top, regionWidth, regionHeight], вставленной с равномерным
 * масштабом во вход модели.
 */
class Letterbox(
    val left: Float,
    val top: Float,
    val regionWidth: Float,
    val regionHeight: Float,
    val inputWidth: Int,
    val inputHeight: Int,
) {
    /**
     * The smaller ratio keeps the whole region inside the input. Example: a 1280×720 region in a
     * 640×640 input gives scale = min(0.5, 0.889) = 0.5, so the region fills 640×360.
     */
    val scale: Float = minOf(inputWidth / regionWidth, inputHeight / regionHeight)

    /** Координата кадра по X-компоненте входа модели. */
    fun toFrameX(inputX: Float): Float = left + inputX / scale

    /** Координата кадра по Y-компоненте входа модели. */
    fun toFrameY(inputY: Float): Float = top + inputY / scale

    /** Заполняет [out] (длина `inputWidth × inputHeight × 3`) HWC-тензором со вписыванием. */
    fun fill(sampler: OrientedSampler, norm: Normalization, out: FloatArray) {
        // minOf guards against float rounding pushing the used size past the input.
        val usedW = minOf(inputWidth, (regionWidth * scale).toInt())
        val usedH = minOf(inputHeight, (regionHeight * scale).toInt())
        // Padding is a raw channel value of 0 (black), normalized the same way as real pixels.
        val pad = FloatArray(3) { norm.apply(it, 0f) }
        var i = 0
        for (y in 0 until inputHeight) {
            // The +0.5 samples the centre of each input pixel, not its corner.
            val fy = toFrameY(y + 0.5f)
            for (x in 0 until inputWidth) {
                if (x < usedW && y < usedH) {
                    val p = sampler.nearest(toFrameX(x + 0.5f), fy)
                    out[i] = norm.apply(0, ((p shr 16) and 0xFF).toFloat())
                    out[i + 1] = norm.apply(1, ((p shr 8) and 0xFF).toFloat())
                    out[i + 2] = norm.apply(2, (p and 0xFF).toFloat())
                } else {
                    out[i] = pad[0]
                    out[i + 1] = pad[1]
                    out[i + 2] = pad[2]
                }
                i += 3
            }
        }
    }
}
