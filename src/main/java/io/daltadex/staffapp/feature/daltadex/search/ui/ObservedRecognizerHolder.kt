package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognitionResult
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import io.daltadex.staffapp.feature.daltadex.search.core.RecognizerHolder

/**
 * Decorator around the recognizer that forwards every frame's recognition result to
 * [onBlocks] as [DetectedBlocks].
 *
 * - An additional seam, not a replacement: the recognition logic is untouched; this
 *   is simply another consumer.
 * - The wrapper is cached until the engine changes, so repeated calls return the same
 *   wrapper instead of creating a new one each time.
 */
internal class ObservedRecognizerHolder(
    private val delegate: RecognizerHolder,
    private val onBlocks: (DetectedBlocks) -> Unit,
) : RecognizerHolder {

    /**
     * Holds only the last engine and its wrapper, so switching engines drops the old wrapper.
     */
    private var wrapped: Pair<VisualDigitRecognizer, VisualDigitRecognizer>? = null

    override val current: VisualDigitRecognizer get() = wrap(delegate.current)

    override fun recreate(): VisualDigitRecognizer = wrap(delegate.recreate())

    private fun wrap(engine: VisualDigitRecognizer): VisualDigitRecognizer {
        // Identity check: a different engine instance always gets a new wrapper, even if it is
        // equal.
        wrapped?.let { (source, result) -> if (source === engine) return result }
        return Observing(engine).also { wrapped = engine to it }
    }

    private inner class Observing(
        private val engine: VisualDigitRecognizer,
    ) : VisualDigitRecognizer by engine {
        override suspend fun analyze(
            frame: ImageFrame,
            options: RecognitionOptions,
        ): RecognitionResult {
            val result = engine.analyze(frame, options)
            // Runs after analysis succeeds and before the result is returned; if analyze throws,
            // onBlocks is not called.
            onBlocks(
                DetectedBlocks(
                    frameWidth = frame.orientedWidth,
                    frameHeight = frame.orientedHeight,
                    blocks = result.detections.map { detection ->
                        DetectedBlocks.Block(
                            polygon = detection.polygon,
                            digitCount = detection.text.length,
                        )
                    },
                ),
            )
            // Returned unchanged, so callers see the same result as without the wrapper.
            return result
        }
    }
}
