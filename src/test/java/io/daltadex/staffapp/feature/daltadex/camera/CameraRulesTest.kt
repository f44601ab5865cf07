/*
 * Unit tests for the camera rules that need no real camera: CameraOwner's priority leases,
 * FramePipeline's newest-frame-only handling, and PreviewMapper's mapping between frame and view
 * coordinates. frame builds a 1920x1080 YUV ImageFrame with an empty buffer, since only its
 * metadata is read here. The pipeline test runs on Dispatchers.Default and blocks each analysis on
 * a rendezvous channel, so the test decides exactly when each analysis finishes.
 */
package io.daltadex.staffapp.feature.daltadex.camera

import io.daltadex.sdk.recognizer.FrameBuffer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines probe android.os.Build, which must load inside the sandbox.
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {

    private fun frame(n: Long, rotation: Int = 0, mirrored: Boolean = false) = ImageFrame(
        timestampNs = n,
        width = 1920,
        height = 1080,
        rotationDegrees = rotation,
        mirrored = mirrored,
        pixelFormat = PixelFormat.YUV_420_888,
        buffer = object : FrameBuffer {},
    )

    @Test
    fun cameraOwnerPassesTheCameraOnlyUpward() {
        // The scanner's preemption callback records which client took the camera away. DALTADEX
        // acquiring next takes it from the scanner instead of being refused.
        val owner = CameraOwner()
        val preempted = mutableListOf<CameraClient>()
        val scanner = (owner.acquire(CameraClient.BARCODE_SCANNER) { preempted += it } as CameraAcquireResult.Granted).lease
        val search = (owner.acquire(CameraClient.DALTADEX) {} as CameraAcquireResult.Granted).lease

        assertEquals(listOf(CameraClient.DALTADEX), preempted)
        assertFalse(scanner.isActive)
        // A stale lease cannot free the new holder's camera.
        scanner.release()
        assertEquals(CameraClient.DALTADEX, owner.currentHolder)
        // A client named other with priority 10 gets Busy, naming the current holder, rather than
        // taking the camera.
        assertEquals(
            CameraAcquireResult.Busy(CameraClient.DALTADEX),
            owner.acquire(CameraClient("other", priority = 10)) {},
        )
        // The same client takes its camera back.
        assertTrue(owner.acquire(CameraClient.DALTADEX) {} is CameraAcquireResult.Granted)
        // Acquiring again ends the earlier DALTADEX lease, even though the same client holds the
        // new one.
        assertFalse(search.isActive)
    }

    @Test
    fun pipelineHandlesTheNewestFrameAndReleasesEveryFrame() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val handled = CopyOnWriteArrayList<Long>()
        val proceed = Channel<Unit>()
        // analyze records the timestamp, then suspends until the test sends on proceed. Because
        // the channel has no buffer, each send lets exactly one waiting analysis return.
        val pipeline = FramePipeline(scope, analyze = { handled += it.timestampNs; proceed.receive() })
        // Each SourceFrame has a no-op release callback; the test checks isReleased instead.
        val frames = (1L..4L).map { SourceFrame(frame(it)) {} }
        pipeline.start()

        pipeline.onFrame(frames[0])
        awaitUntil { handled == listOf(1L) }
        // While frame 1 is analysed, frame 3 displaces frame 2.
        pipeline.onFrame(frames[1])
        pipeline.onFrame(frames[2])
        // Frame 2 is released at once when frame 3 takes the single waiting slot, and it is never
        // analysed.
        assertTrue(frames[1].isReleased)
        proceed.send(Unit)
        awaitUntil { handled == listOf(1L, 3L) }
        // Frame 1 is released only after its analysis returns.
        assertTrue(frames[0].isReleased)

        // While paused, an incoming frame is released immediately instead of queued. The second
        // send then lets frame 3's analysis finish, so stopAndJoin can return.
        pipeline.pause()
        pipeline.onFrame(frames[3])
        assertTrue(frames[3].isReleased)
        proceed.send(Unit)
        pipeline.stopAndJoin()
        assertEquals(listOf(1L, 3L), handled)
        assertTrue(frames.all { it.isReleased })
        assertEquals(FramePipeline.State.STOPPED, pipeline.state)
        scope.cancel()
    }

    /**
     * Polls every 5 ms. After 5 seconds, withTimeout throws and fails the test.
     */
    private suspend fun awaitUntil(condition: () -> Boolean) = withTimeout(5_000) {
        while (!condition()) delay(5)
    }

    @Test
    fun previewMapperScalesCropsAndMirrors() {
        // A 1080x1920 portrait frame (1920x1080 turned by 90) in a 1080x1080 view.
        val fill = PreviewMapper.forFrame(frame(0, rotation = 90), 1080f, 1080f)
        // This is a centre crop. The scale is max(1080/1080, 1080/1920) = 1, so the 1920-tall
        // image overflows the view by 840 and is shifted up by half of that, -420.
        assertEquals(1f to -420f, fill.scale to fill.offsetY)
        // Visible rows run from 420/1920 = 0.21875 to 1500/1920 = 0.78125 of the frame, so a rect
        // between 0.1 and 0.2 is cut off.
        assertEquals(NormalizedRect(0f, 0.21875f, 1f, 0.78125f), fill.visibleRegion)
        assertFalse(fill.isFullyVisible(NormalizedRect(0.1f, 0.1f, 0.2f, 0.2f)))

        val fit = PreviewMapper.forFrame(frame(0, rotation = 90), 1080f, 1080f, PreviewScaleType.FIT_CENTER)
        // This is a fit. The scale is min(1, 1080/1920) = 0.5625, so the image is 607.5 wide and
        // leaves (1080 - 607.5) / 2 = 236.25 on each side. The point at x 100 falls in that
        // margin.
        assertEquals(0.5625f to 236.25f, fit.scale to fit.offsetX)
        assertFalse(fit.isInsideFrame(ViewPoint(100f, 540f)))
        assertTrue(fit.isInsideFrame(ViewPoint(540f, 540f)))

        // A mirrored frame in a mirrored preview is not mirrored at all.
        assertFalse(PreviewMapper.forFrame(frame(0, mirrored = true), 1f, 1f, previewMirrored = true).mirrorX)
        // With mirrorX, x 0.25 maps to 100 × (1 - 0.25) = 75, and toFrame maps it back. A rect's
        // left and right edges swap, so 0.25..0.5 becomes 50..75.
        val mirrored = PreviewMapper(100, 100, 100f, 100f, mirrorX = true)
        assertEquals(ViewPoint(75f, 50f), mirrored.toView(NormalizedPoint(0.25f, 0.5f)))
        assertEquals(NormalizedPoint(0.25f, 0.5f), mirrored.toFrame(ViewPoint(75f, 50f)))
        assertEquals(ViewRect(50f, 25f, 75f, 50f), mirrored.toView(NormalizedRect(0.25f, 0.25f, 0.5f, 0.5f)))
    }
}
