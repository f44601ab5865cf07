/*
 * Runs the fake recognizer over an annotated scene and checks its filters: a length not allowed,
 * characters outside the alphabet, low confidence and a centre outside the ROI each drop an
 * object. It also checks that frames without a FakeFrameBuffer fall back to the annotation track
 * by timestamp, and the reported model version and licence.
 */
package io.daltadex.sdk.fake

import io.daltadex.sdk.recognizer.FrameBuffer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognizerConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FakeVisualDigitRecognizerTest {
    private fun frame(buffer: FrameBuffer, roi: NormalizedRect? = null, timestampNs: Long = 0) =
        ImageFrame(timestampNs, 640, 480, 90, false, PixelFormat.YUV_420_888, roi, buffer)

    @Test
    fun analysesFakeFrameBufferScene() = runBlocking {
        val scene = listOf(
            FakeObject("4821", NormalizedRect(0.38f, 0.315f, 0.62f, 0.355f)),
            FakeObject("12", NormalizedRect(0.1f, 0.1f, 0.2f, 0.2f)), // length not allowed
            FakeObject("31a", NormalizedRect(0.3f, 0.3f, 0.4f, 0.4f)), // outside the alphabet
            FakeObject("318", NormalizedRect(0.62f, 0.26f, 0.74f, 0.30f), confidence = 0.5f), // too unsure
            FakeObject("6251", NormalizedRect(0.40f, 0.90f, 0.60f, 0.95f)), // centre outside the ROI
        )
        val recognizer = FakeVisualDigitRecognizer(annotations = FakeAnnotations("2025.01.1", listOf(FakeAnnotations.Segment(1000, 2000, scene))))
        recognizer.initialize(RecognizerConfig())
        val roi = NormalizedRect(0f, 0f, 1f, 0.8f)
        // The ROI ends at y 0.8, while the last object's centre is at (0.90 + 0.95) / 2 = 0.925.
        val result = recognizer.analyze(frame(FakeFrameBuffer(scene), roi), RecognitionOptions())
        val detection = result.detections.single()
        assertEquals("4821", detection.text)
        assertEquals(scene[0].bbox, detection.bbox)
        // The third polygon point is the bbox's right and bottom corner.
        assertEquals(NormalizedPoint(0.62f, 0.355f), detection.polygon[2])
        assertEquals(4, detection.polygon.size)
        // With minConfidence 0.4, 318 at confidence 0.5 passes and follows 4821 in scene order.
        assertEquals(listOf("4821", "318"), recognizer.analyze(frame(FakeFrameBuffer(scene), roi), RecognitionOptions(minConfidence = 0.4f)).detections.map { it.text })
        // Frames without a FakeFrameBuffer read the annotation track by their time.
        val other = object : FrameBuffer {}
        // 1.5e9 ns is 1500 ms, within the segment; 2e9 ns, at its end, returns nothing.
        assertEquals(1, recognizer.analyze(frame(other, roi, timestampNs = 1_500_000_000), RecognitionOptions()).detections.size)
        assertEquals(0, recognizer.analyze(frame(other, roi, timestampNs = 2_000_000_000), RecognitionOptions()).detections.size)
        // The model version comes from the annotations.
        assertEquals("2025.01.1", recognizer.modelVersion())
        assertEquals(LicenseStatus.EVALUATION, recognizer.licenseStatus())
        recognizer.close()
    }
}
