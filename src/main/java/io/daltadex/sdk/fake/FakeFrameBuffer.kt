package io.daltadex.sdk.fake

import io.daltadex.sdk.recognizer.FrameBuffer

/** Буфер кадра без пикселей: несёт разметку сцены [scene], которую «видит» фейковый распознаватель. */
class FakeFrameBuffer(private val scene: List<FakeObject>) : FrameBuffer {
    /** Объекты сцены кадра. */
    fun read(): List<FakeObject> = scene
}
