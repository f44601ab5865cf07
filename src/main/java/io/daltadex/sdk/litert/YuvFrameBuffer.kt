package io.daltadex.sdk.litert

import io.daltadex.sdk.core.frame.ReadableFrameBuffer
import java.nio.ByteBuffer

/**
 * Zero-copy [ReadableFrameBuffer] поверх трёх plane-буферов кадра `YUV_420_888`
 * (luma + subsampled chroma). Пиксели читаются напрямую, без копии кадра.
 *
 * Действителен, только пока исходный кадр не закрыт.
 *
 * Преобразование — BT.601 полный диапазон (JFIF).
 */
class YuvFrameBuffer(
    override val width: Int,
    override val height: Int,
    private val y: ByteBuffer,
    private val yRowStride: Int,
    private val yPixelStride: Int,
    private val u: ByteBuffer,
    private val v: ByteBuffer,
    private val uvRowStride: Int,
    private val uvPixelStride: Int,
) : ReadableFrameBuffer {

    override fun rgb(x: Int, y: Int): Int {
        // Bytes are signed in Kotlin; masking with 0xFF maps -1 to 255.
        val yv = this.y[y * yRowStride + x * yPixelStride].toInt() and 0xFF
        // Chroma is subsampled 2x2: pixel (5,3) reads chroma sample (2,1).
        val uvIdx = (y shr 1) * uvRowStride + (x shr 1) * uvPixelStride
        val cb = (u[uvIdx].toInt() and 0xFF) - 128
        val cr = (v[uvIdx].toInt() and 0xFF) - 128
        // Обратная матрица JFIF, округление floor(c+0.5) и насыщение на [0,255].
        val r = (yv + CR_TO_R * cr).clamp()
        val g = (yv - CB_TO_G * cb - CR_TO_G * cr).clamp()
        val b = (yv + CB_TO_B * cb).clamp()
        // Packed as 0xRRGGBB with no alpha byte.
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Adding 0.5 then truncating rounds: 254.6 gives 255, and 300.0 saturates to 255.
     */
    private fun Float.clamp(): Int = (this + 0.5f).toInt().coerceIn(0, 255)

    private companion object {
        const val CR_TO_R = 1.402f
        const val CB_TO_G = 0.344136f
        const val CR_TO_G = 0.714136f
        const val CB_TO_B = 1.772f
    }
}
