// Stand-in camera (stub): this machine has no camera device. Real CameraX runs on Robolectric's
// camera2 shadows plus the small shadows in this folder, registered for every run in
// src/test/resources/robolectric.properties. The device is one back camera with a flash; while
// CameraX has a repeating request set, it produces gray YUV frames on its own and answers each
// request (torch included) with a capture result.
package stubs.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

/** The stand-in camera device: its characteristics, its repeating request and its frame stream. */
object StandInCamera {
    const val ID = "0"
    const val WIDTH = 640
    const val HEIGHT = 480
    private const val FRAME_INTERVAL_MS = 50L
    private const val FRAME_NS = FRAME_INTERVAL_MS * 1_000_000L

    /** A request with the session and callback it was set with. */
    class Request(
        val session: CameraCaptureSession,
        val request: CaptureRequest,
        val callback: CameraCaptureSession.CaptureCallback?,
        val executor: Executor?,
        val handler: Handler?,
    )

    @Volatile private var repeating: Request? = null
    private val frameNumber = AtomicLong()

    /** Timestamp of the frame being produced; read by the image planes. */
    @Volatile var timestampNs = 0L
        private set

    /** Number of the frame being produced. */
    val currentFrame: Long get() = frameNumber.get()

    /** CameraX set a repeating request: frames flow until it is replaced or stopped. */
    fun setRepeating(request: Request) {
        repeating = request
        thread(isDaemon = true, name = "stand-in-camera") {
            while (repeating === request) {
                try {
                    produce(request)
                } catch (e: Exception) {
                    // The session's surfaces are gone; this stream ends.
                    if (repeating === request) repeating = null
                }
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        }
    }

    /** The session stopped its repeating request or closed. */
    fun stopRepeating(session: CameraCaptureSession) {
        if (repeating?.session === session) repeating = null
    }

    fun reset() {
        repeating = null
    }

    /** One still capture, answered at once. */
    fun capture(request: Request) {
        val n = frameNumber.incrementAndGet()
        complete(request, n, n * FRAME_NS)
    }

    private fun produce(r: Request) {
        val n = frameNumber.incrementAndGet()
        timestampNs = n * FRAME_NS
        // Posting a canvas into an ImageReader surface makes one image available to its reader.
        for (surface in r.request.targets) {
            if (surface.javaClass.name.endsWith("ShadowImageReader\$FakeSurface")) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null))
            }
        }
        complete(r, n, timestampNs)
    }

    private fun complete(r: Request, n: Long, timestampNs: Long) {
        val callback = r.callback ?: return
        val request = r.request
        val builder = TotalCaptureResultBuilder.newBuilder()
        fun <T> echo(key: CaptureRequest.Key<T>, resultKey: CaptureResult.Key<T>) {
            request.get(key)?.let { builder.set(resultKey, it) }
        }
        echo(CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE)
        echo(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE)
        echo(CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE)
        echo(CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE)
        echo(CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO)
        echo(CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION)
        builder.set(CaptureResult.SENSOR_TIMESTAMP, timestampNs)
        builder.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        builder.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
        builder.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        val torch = request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
        builder.set(
            CaptureResult.FLASH_STATE,
            if (torch) CaptureResult.FLASH_STATE_FIRED else CaptureResult.FLASH_STATE_READY,
        )
        val result = builder.build()
        // CameraX matches results to its requests through these two hidden fields.
        CaptureResult::class.java.getDeclaredField("mRequest").apply { isAccessible = true }.set(result, request)
        CaptureResult::class.java.getDeclaredField("mFrameNumber").apply { isAccessible = true }.setLong(result, n)
        val run = Runnable {
            callback.onCaptureStarted(r.session, request, timestampNs, n)
            callback.onCaptureCompleted(r.session, request, result)
        }
        when {
            r.executor != null -> r.executor.execute(run)
            r.handler != null -> r.handler.post(run)
            else -> run.run()
        }
    }

    /** One back camera with a flash: YUV, PRIVATE and JPEG outputs at 640x480 and 320x240. */
    fun characteristics(): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, Size(WIDTH, HEIGHT))
            .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
            // HAL formats: 0x22 is IMPLEMENTATION_DEFINED (PRIVATE), 0x21 is BLOB (JPEG).
            .addOutputSize(0x22, Size(WIDTH, HEIGHT))
            .addOutputSize(0x22, Size(320, 240))
            .addOutputSize(0x21, Size(WIDTH, HEIGHT))
            .build()
        shadowOf(c).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, WIDTH, HEIGHT))
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(WIDTH, HEIGHT))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(4.8f, 3.6f))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.0f))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH),
            )
            set(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                intArrayOf(
                    CameraMetadata.CONTROL_AF_MODE_OFF,
                    CameraMetadata.CONTROL_AF_MODE_AUTO,
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                ),
            )
            set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
            set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_MODE_AUTO))
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-4, 4))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0))
            set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1)
            set(CameraCharacteristics.SYNC_MAX_LATENCY, 0)
            set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, intArrayOf(0))
            set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, intArrayOf(0))
        }
        return c
    }
}
