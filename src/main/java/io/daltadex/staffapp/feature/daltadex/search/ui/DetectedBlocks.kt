package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.sdk.recognizer.NormalizedPoint

/**
 * Детекции одного кадра: многоугольник каждого блока в нормализованных координатах кадра и
 * число его цифр; [frameWidth] × [frameHeight] — ориентированный размер кадра в px.
 */
data class DetectedBlocks(
    val frameWidth: Int,
    val frameHeight: Int,
    val blocks: List<Block>,
) {
    /** Один блок цифр. */
    data class Block(
        val polygon: List<NormalizedPoint>,
        val digitCount: Int,
    )

    companion object {
        /** Ни одного блока; размеры кадра при пустом списке не читаются. */
        val EMPTY = DetectedBlocks(frameWidth = 0, frameHeight = 0, blocks = emptyList())
    }
}
