package io.daltadex.sdk.core.pipeline

/**
 * Тайминги стадий последнего прогона [RecognitionPipeline.run], в миллисекундах,
 * и число блоков детектора и запусков распознавателя.
 */
public data class StageTimings(
    val preprocessMs: Double,
    val detectorMs: Double,
    val postprocessMs: Double,
    val recognitionMs: Double,
    val rawBoxes: Int,
    val recognizerRuns: Int,
)
