package io.daltadex.sdk.core.frame

import io.daltadex.sdk.recognizer.FrameBuffer

/** Буфер кадра, доступный для попиксельного чтения. */
interface ReadableFrameBuffer : FrameBuffer {
    /** Высота сырого сенсорного кадра. */
    val height: Int

    /** Ширина сырого сенсорного кадра. */
    val width: Int

    /** Пиксель в (x, y) сырых сенсорных координатах, упакованный как `0xRRGGBB`. */
    fun rgb(x: Int, y: Int): Int
}
