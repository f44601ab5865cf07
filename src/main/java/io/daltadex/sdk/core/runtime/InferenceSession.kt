package io.daltadex.sdk.core.runtime

import io.daltadex.sdk.recognizer.Accelerator

/**
 * Одна загруженная модель. Входы — float-тензоры HWC `[1, H, W, 3]`; используется только
 * тензор 0 входа и выхода. Не потокобезопасна.
 */
public interface InferenceSession {
    public val inputShape: IntArray
    public val outputShape: IntArray
    public val accelerator: Accelerator

    /** Прогон: [input] — значения входного тензора, [output] получает значения выходного. */
    public fun run(input: FloatArray, output: FloatArray)

    public fun close()
}
