package io.daltadex.sdk.core.frame

/**
 * Нормализация RGB-канала для входа модели.
 */
class Normalization(
    val mean: FloatArray,
    val std: FloatArray,
) {
    /** Значение канала [channel] (0..255) → нормализованное. */
    fun apply(channel: Int, value255: Float): Float = (value255 / 255f - mean[channel]) / std[channel]

    /** Нормализованное значение канала [channel] → обратно в 0..255. */
    fun invert(channel: Int, normalized: Float): Float = (normalized * std[channel] + mean[channel]) * 255f

    /**
     * mean and std are on a 0..1 scale, which is why apply divides by 255 first. With RECOGNIZER,
     * 0 maps to -1 and 255 maps to 1. channel must be 0, 1 or 2.
     */
    companion object {
        /** Детектор: mean=[0.485,0.456,0.406], std=[0.229,0.224,0.225]. */
        val DETECTOR = Normalization(
            mean = floatArrayOf(0.485f, 0.456f, 0.406f),
            std = floatArrayOf(0.229f, 0.224f, 0.225f),
        )

        /** Распознаватель: mean=std=[0.5,0.5,0.5]. */
        val RECOGNIZER = Normalization(
            mean = floatArrayOf(0.5f, 0.5f, 0.5f),
            std = floatArrayOf(0.5f, 0.5f, 0.5f),
        )
    }
}
