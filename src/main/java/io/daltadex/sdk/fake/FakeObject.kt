package io.daltadex.sdk.fake

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.TextOrientation

/** Объект сцены фейкового распознавателя: строка [text] в рамке [bbox] с уверенностью [confidence]. */
data class FakeObject(
    val text: String,
    val bbox: NormalizedRect,
    val confidence: Float = DEFAULT_CONFIDENCE,
) {
    /** Детекция с полигоном из четырёх углов [bbox] по часовой стрелке от верхнего левого. */
    fun toDetection(): DigitDetection = DigitDetection(
        text = text,
        confidence = confidence,
        polygon = listOf(
            NormalizedPoint(bbox.left, bbox.top),
            NormalizedPoint(bbox.right, bbox.top),
            NormalizedPoint(bbox.right, bbox.bottom),
            NormalizedPoint(bbox.left, bbox.bottom),
        ),
        bbox = bbox,
        orientation = TextOrientation.UPRIGHT,
    )

    private companion object {
        const val DEFAULT_CONFIDENCE = 0.95f
    }
}
