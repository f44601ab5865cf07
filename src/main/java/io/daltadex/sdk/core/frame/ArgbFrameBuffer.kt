package io.daltadex.sdk.core.frame

/** Обёртка над `IntArray` с ARGB-пикселями; [rgb] отдаёт их как `0xRRGGBB`. */
open class ArgbFrameBuffer(
    override val width: Int,
    override val height: Int,
    private val pixels: IntArray,
) : ReadableFrameBuffer {

    init {
        require(pixels.size == width * height) { "Размер пикселей не совпадает с width × height" }
    }

    /**
     * The mask drops the alpha byte, so pixels that differ only in alpha read the same.
     */
    override fun rgb(x: Int, y: Int): Int = pixels[y * width + x] and 0x00FFFFFF
}
