/*
 * Tests the pipeline's pieces on tiny hand-made inputs: letterbox scaling and padding, DB
 * post-processing of a probability map, homography warps following quad corner order, CTC
 * decoding, and a full run with fixed fake sessions. Outputs are read three floats per pixel.
 */
package io.daltadex.sdk.core.pipeline

import io.daltadex.sdk.TestModels
import io.daltadex.sdk.core.frame.ArgbFrameBuffer
import io.daltadex.sdk.core.frame.Letterbox
import io.daltadex.sdk.core.frame.Normalization
import io.daltadex.sdk.core.frame.OrientedSampler
import io.daltadex.sdk.core.frame.warpCrop
import io.daltadex.sdk.core.geometry.Homography
import io.daltadex.sdk.core.geometry.Point
import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.model.ModelSpec
import io.daltadex.sdk.recognizer.Accelerator
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.TextOrientation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PipelineLogicTest {
    private val red = 0xFF0000
    private val blue = 0x0000FF

    /** 8×4 frame: red left half, blue right half. */
    private val halves = ArgbFrameBuffer(8, 4, IntArray(32) { if (it % 8 < 4) red else blue })

    private fun pixel(out: FloatArray, index: Int) = out.copyOfRange(index * 3, index * 3 + 3)

    @Test
    fun letterboxFitsRegionAndPads() {
        val box = Letterbox(0f, 0f, 8f, 4f, inputWidth = 4, inputHeight = 4)
        // The 8×4 region fits a 4×4 input at scale 0.5, so input column 2 maps back to frame x 4.
        assertEquals(0.5f, box.scale)
        assertEquals(4f, box.toFrameX(2f))
        val out = FloatArray(4 * 4 * 3)
        box.fill(OrientedSampler(halves, 0, false), Normalization.RECOGNIZER, out)
        // Normalization turns a full channel into 1 and an empty one into -1, so red at pixel 0 is
        // (1, -1, -1) and pixel 3, the last in row 0, is blue.
        assertArrayEquals(floatArrayOf(1f, -1f, -1f), pixel(out, 0), 1e-6f)
        assertArrayEquals(floatArrayOf(-1f, -1f, 1f), pixel(out, 3), 1e-6f)
        // Rows 2..3 lie below the 8×4 region scaled to 4×2: black padding.
        assertArrayEquals(floatArrayOf(-1f, -1f, -1f), pixel(out, 8), 1e-6f)
    }

    @Test
    fun dbPostprocessKeepsScoredComponentAndUnclips() {
        val prob = FloatArray(12 * 8)
        for (y in 3..5) for (x in 2..9) prob[y * 12 + x] = 0.9f
        prob[0] = 0.9f; prob[1] = 0.9f // too few pixels
        for (x in 0..6) prob[7 * 12 + x] = 0.4f // above binarization, below box score
        // single() also asserts that the two stray pixels and the weak row produced no box.
        val box = DbPostprocess(binarizeThreshold = 0.3f, boxThreshold = 0.5f, unclipRatio = 1.5f).run(prob, 12, 8).single()
        assertEquals(0.9f, box.score, 1e-5f)
        // Pixels span whole cells, so columns 2..9 centre at (2 + 10) / 2 = 6 and rows 3..5 at (3
        // + 6) / 2 = 4.5.
        assertEquals(6f, box.rect.center.x, 1e-4f)
        assertEquals(4.5f, box.rect.center.y, 1e-4f)
        // 8×3 grown by area·ratio/perimeter = 24·1.5/22 on each side.
        val grow = 2 * 24 * 1.5f / 22
        // The rect may be rotated, so sides are sorted rather than read by name; each grows by
        // about 3.27.
        val sides = listOf(box.rect.width, box.rect.height).sorted()
        assertEquals(3f + grow, sides[0], 1e-4f)
        assertEquals(8f + grow, sides[1], 1e-4f)
    }

    @Test
    fun homographyCropFollowsQuadOrder() {
        val crop = listOf(Point(0f, 0f), Point(4f, 0f), Point(4f, 2f), Point(0f, 2f))
        // The frame read upside down: the crop's first corner is the frame's bottom right.
        val quad = listOf(Point(8f, 4f), Point(0f, 4f), Point(0f, 0f), Point(8f, 0f))
        val homography = Homography.fromCorrespondences(crop, quad)!!
        assertEquals(Point(0f, 0f), homography.map(4f, 2f))
        val out = FloatArray(4 * 2 * 3)
        OrientedSampler(halves, 0, false).warpCrop(homography, 4, 2, Normalization.RECOGNIZER, out)
        // Crop pixel 0 reads near the frame's bottom right, blue, and pixel 7, the crop's last,
        // near its top left, red.
        assertArrayEquals(floatArrayOf(-1f, -1f, 1f), pixel(out, 0), 1e-5f)
        assertArrayEquals(floatArrayOf(1f, -1f, -1f), pixel(out, 7), 1e-5f)
        // Four points on one line admit no homography, so null comes back.
        assertNull(Homography.fromCorrespondences(crop, List(4) { Point(it.toFloat(), it.toFloat()) }))
    }

    @Test
    fun ctcDecodeCollapsesRepeatsAcrossBlanks() {
        val path = intArrayOf(5, 5, 0, 5, 3, 3) // "4", "4", blank, "4", "2", "2"
        val probs = FloatArray(6 * 11) { i -> if (path[i / 11] == i % 11) 0.9f else 0.01f }
        val fromProbs = CtcDecoder("0123456789").decode(probs, 6)
        // Only adjacent repeats merge: 5, 5 gives one 4, the blank lets the next 5 give another 4,
        // and 3, 3 gives one 2.
        assertEquals("442", fromProbs.text)
        assertEquals(0.9f, fromProbs.confidence, 1e-5f)
        // Logits get a softmax first: e^5 / (e^5 + 10).
        val logits = FloatArray(6 * 11) { i -> if (path[i / 11] == i % 11) 5f else 0f }
        val decoded = CtcDecoder("0123456789").decode(logits, 6)
        assertEquals("442", decoded.text)
        assertEquals(148.41316f / 158.41316f, decoded.confidence, 1e-4f)
    }

    /**
     * Ignores its input, copies fixed values into the output and counts runs, so tests can see how
     * often a stage ran.
     */
    private class FixedSession(override val inputShape: IntArray, override val outputShape: IntArray, val values: FloatArray) : InferenceSession {
        override val accelerator = Accelerator.CPU
        var runs = 0
        override fun run(input: FloatArray, output: FloatArray) { runs++; values.copyInto(output) }
        override fun close() = Unit
    }

    @Test
    fun pipelineReadsDetectedBlock() {
        val map = FloatArray(8 * 8)
        for (y in 3..4) for (x in 2..5) map[y * 8 + x] = 0.9f
        val path = intArrayOf(5, 0, 9, 3, 3, 2) // "4821"
        val ctc = FloatArray(6 * 11) { i -> if (path[i / 11] == i % 11) 0.9f else 0.01f }
        // Input 1×4×16×3 matches the manifest's 16×4 recognizer; output is 6 steps of 11 classes.
        val recognizer = FixedSession(intArrayOf(1, 4, 16, 3), intArrayOf(1, 6, 11), ctc)
        val pipeline = RecognitionPipeline(
            ModelSpec.parse(TestModels.manifest()),
            FixedSession(intArrayOf(1, 32, 32, 3), intArrayOf(1, 8, 8, 1), map),
            recognizer,
        )
        // A white 64×64 frame; with an 8×8 detector map, each map cell covers 8 frame pixels.
        val buffer = ArgbFrameBuffer(64, 64, IntArray(64 * 64) { 0xFFFFFF })
        val frame = ImageFrame(0, 64, 64, 0, false, PixelFormat.RGBA_8888, null, buffer)
        val detection = runBlocking { pipeline.run(frame, buffer, BufferGuard(), RecognitionOptions()) }.single()
        assertEquals("4821", detection.text)
        assertEquals(TextOrientation.UPRIGHT, detection.orientation)
        // Map cell → frame pixel is ×8 here; the 4×2 block unclipped by 1 cell on each side.
        val bbox = detection.bbox
        // Cells 2..6 by 3..5 unclipped by one give 1..7 by 2..6, times 8 over 64: 0.125..0.875 and
        // 0.25..0.75.
        assertArrayEquals(floatArrayOf(0.125f, 0.25f, 0.875f, 0.75f), floatArrayOf(bbox.left, bbox.top, bbox.right, bbox.bottom), 1e-4f)
        assertEquals(4, detection.polygon.size)
        assertEquals(1, pipeline.lastTimings!!.rawBoxes)
        assertEquals(1, pipeline.lastTimings!!.recognizerRuns)
        // A released frame buffer is never read.
        val closed = BufferGuard().also { runBlocking { it.close() } }
        assertThrows(CancellationException::class.java) { runBlocking { pipeline.run(frame, buffer, closed, RecognitionOptions()) } }
        // runs is still 1 because the closed guard makes the second run throw before the
        // recognizer is called.
        assertEquals(1, recognizer.runs)
    }
}
