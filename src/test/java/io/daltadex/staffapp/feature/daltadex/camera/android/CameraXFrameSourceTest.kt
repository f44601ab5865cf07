/*
 * Runs CameraXFrameSource against Robolectric's simulated CameraX camera. Frames converted by
 * toImageFrame go into a FramePipeline or into a recording FrameSink. The tests check four things:
 * frames arrive in timestamp order with rotation metadata, the torch can be switched on,
 * CameraOwner refuses a lower-priority source while the search holds the camera, and a conversion
 * failure stops the source and frees the camera. idleUntil drives the main looper, where the
 * callbacks run, until a condition holds.
 */
package io.daltadex.staffapp.feature.daltadex.camera.android

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.lifecycleScope
import io.daltadex.sdk.litert.toImageFrame
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.staffapp.feature.daltadex.camera.CameraAvailability
import io.daltadex.staffapp.feature.daltadex.camera.CameraClient
import io.daltadex.staffapp.feature.daltadex.camera.CameraOwner
import io.daltadex.staffapp.feature.daltadex.camera.FramePipeline
import io.daltadex.staffapp.feature.daltadex.camera.FrameSink
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.camera.SourceFrame
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraXFrameSourceTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Shuts down CameraX's process-wide provider after each test and waits for it, so the next
     * test binds a fresh camera.
     */
    @After
    fun shutDownCameraX() {
        val done = ProcessCameraProvider.shutdown()
        idleUntil { done.isDone }
    }

    @Test
    fun streamsFramesFromTheCameraThroughThePipelineAndRunsTheTorch() {
        val owner = CameraOwner()
        val frames = CopyOnWriteArrayList<ImageFrame>()
        // Analysis runs on the activity's lifecycle scope and only collects the frames.
        val pipeline = FramePipeline(scope = activity.lifecycleScope, analyze = { frames += it })
        val source = CameraXFrameSource(
            context = activity,
            lifecycleOwner = activity,
            cameraOwner = owner,
            convert = { it.toImageFrame() },
        )
        pipeline.start()
        source.start(pipeline)

        // Waits for at least three frames and for the source to report OPEN. idleUntil returns
        // false on timeout, so assertTrue fails with the message frames.
        assertTrue("frames", idleUntil { frames.size >= 3 && source.availability.value == CameraAvailability.OPEN })
        assertTrue(frames.zipWithNext().all { (a, b) -> b.timestampNs > a.timestampNs })
        assertEquals(90, frames.last().rotationDegrees)
        assertTrue(source.hasFlashUnit)
        assertTrue(source.enableTorch(true))
        val seen = frames.size
        // The torch request is answered with the next frames; a failed answer would reset the flag.
        assertTrue(idleUntil { frames.size >= seen + 3 })
        assertTrue(source.torchEnabled.value)

        // A lower-priority client is refused while the search holds the camera.
        val stops = CopyOnWriteArrayList<FrameSourceStop>()
        // This source uses the same owner but the BARCODE_SCANNER client. The refusal must reach
        // the sink by the time start returns, because the list is checked without idling.
        val scanner = CameraXFrameSource(activity, activity, owner, { it.toImageFrame() }, client = CameraClient.BARCODE_SCANNER)
        scanner.start(sink(stops))
        // The holder named is DALTADEX, the client the first source gets without naming one.
        assertEquals(listOf(FrameSourceStop.CameraBusy(CameraClient.DALTADEX)), stops)

        // Closing the source gives the camera back, so afterwards no client holds it.
        source.close()
        pipeline.stop()
        assertEquals(null, owner.currentHolder)
    }

    @Test
    fun aFrameTheAdapterRejectsStopsTheSourceAndFreesTheCamera() {
        val owner = CameraOwner()
        val stops = CopyOnWriteArrayList<FrameSourceStop>()
        // The converter throws for every frame, just as toImageFrame does for an unsupported
        // format.
        val source = CameraXFrameSource(activity, activity, owner, {
            throw RecognizerException(RecognizerErrorCode.INVALID_ARGUMENT, "format")
        })
        source.start(sink(stops))
        assertTrue(idleUntil { stops.isNotEmpty() })
        // Exactly one stop is reported, and its cause is the converter's exception.
        assertTrue((stops.single() as FrameSourceStop.Failed).cause is RecognizerException)
        assertEquals(null, owner.currentHolder)
        source.close()
    }

    /**
     * A sink that releases each frame at once and records why the source stopped.
     */
    private fun sink(stops: MutableList<FrameSourceStop>) = object : FrameSink {
        override fun onFrame(frame: SourceFrame) {
            frame.release()
        }

        override fun onStopped(reason: FrameSourceStop) {
            stops += reason
        }
    }

    /**
     * Idles the main looper every 10 ms for up to 10 seconds and returns whether the condition
     * became true.
     */
    private fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }
}
