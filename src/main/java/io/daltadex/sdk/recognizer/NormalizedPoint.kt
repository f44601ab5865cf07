package io.daltadex.sdk.recognizer

/**
 * Точка в нормализованных [0..1] координатах кадра. Значения не ограничиваются:
 * точка может лежать за пределами кадра.
 */
public data class NormalizedPoint(
    val x: Float,
    val y: Float,
)
