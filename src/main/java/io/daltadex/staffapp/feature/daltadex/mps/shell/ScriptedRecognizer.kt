package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.sdk.fake.FakeFrameBuffer
import io.daltadex.sdk.fake.FakeObject
import io.daltadex.sdk.fake.FakeVisualDigitRecognizer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognitionResult
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.sdk.recognizer.VisualDigitRecognizer

/**
 * Fake recognizer that analyzes a scripted scene instead of the camera picture; everything else is
 * delegated to the inner fake recognizer.
 */
internal class ScriptedRecognizer(
    private val scene: List<FakeObject>,
    private val inner: FakeVisualDigitRecognizer = FakeVisualDigitRecognizer(),
) : VisualDigitRecognizer by inner {

    // Keeps the frame's metadata but swaps its buffer for the scripted scene.
    @Throws(RecognizerException::class)
    override suspend fun analyze(
        frame: ImageFrame,
        options: RecognitionOptions,
    ): RecognitionResult = inner.analyze(
        frame.copy(buffer = FakeFrameBuffer(scene)),
        options,
    )
}
