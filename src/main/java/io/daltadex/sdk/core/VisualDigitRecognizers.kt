package io.daltadex.sdk.core

import io.daltadex.sdk.core.engine.DefaultVisualDigitRecognizer
import io.daltadex.sdk.core.pipeline.StageTimings
import io.daltadex.sdk.recognizer.VisualDigitRecognizer

/**
 * Фабрика generic-распознавателя для платформы. Поставляет [DaltadexPlatform.current]
 * лениво.
 */
public fun createVisualDigitRecognizer(): VisualDigitRecognizer =
    DefaultVisualDigitRecognizer(DaltadexPlatform::current)

/**
 * Тайминги последнего frame (диагностика/бенчмарк) или `null`, если распознаватель
 * не [DefaultVisualDigitRecognizer] или таймингов нет.
 */
public fun VisualDigitRecognizer.lastStageTimings(): StageTimings? =
    (this as? DefaultVisualDigitRecognizer)?.lastStageTimings()
