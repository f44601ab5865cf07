// Stand-in camera (stub): the capture session hands CameraX's requests to the stand-in device
// (StandInCamera), which streams frames for the repeating one and answers single captures.
package stubs.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class RecordingCaptureSessionShadow : ShadowCameraCaptureSessionImpl() {
    @field:RealObject
    lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        listener: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        StandInCamera.setRepeating(StandInCamera.Request(session, request, listener, null, handler))
        // Every call here returns the fixed value 1, whereas Android's CameraCaptureSession
        // returns a new capture sequence ID for each request it submits.
        return 1
    }

    @Implementation
    override fun setSingleRepeatingRequest(
        request: CaptureRequest,
        executor: Executor,
        listener: CameraCaptureSession.CaptureCallback?,
    ): Int {
        StandInCamera.setRepeating(StandInCamera.Request(session, request, listener, executor, null))
        return 1
    }

    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        StandInCamera.capture(StandInCamera.Request(session, request, listener, null, handler))
        return 1
    }

    @Implementation
    override fun captureSingleRequest(
        request: CaptureRequest,
        executor: Executor,
        listener: CameraCaptureSession.CaptureCallback?,
    ): Int {
        StandInCamera.capture(StandInCamera.Request(session, request, listener, executor, null))
        return 1
    }

    @Implementation
    fun stopRepeating() = StandInCamera.stopRepeating(session)

    @Implementation
    fun abortCaptures() = StandInCamera.stopRepeating(session)

    @Implementation
    override fun close() {
        StandInCamera.stopRepeating(session)
        super.close()
    }
}
