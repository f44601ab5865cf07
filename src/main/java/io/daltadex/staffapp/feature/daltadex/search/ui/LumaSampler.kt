package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.sdk.recognizer.ImageFrame

/**
 * Разбирает кадр в [LumaImage].
 *
 * Возвращает `null`, если яркость этого кадра измерить нельзя.
 */
fun interface LumaSampler {
    /**
     * Callers must handle null; NONE returns it for every frame.
     */
    fun sample(frame: ImageFrame): LumaImage?

    companion object {
        /** Не измеряет ничего: всегда `null`. */
        val NONE: LumaSampler = LumaSampler { null }
    }
}
