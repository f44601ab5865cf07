// Stand-in camera (stub): the camera manager of this machine presents the stand-in back camera
// (StandInCamera) in every run.
package stubs.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCameraManager

@Implements(CameraManager::class)
class StandInCameraManagerShadow : ShadowCameraManager() {

    @Implementation
    override fun getCameraIdList(): Array<String> {
        present()
        return super.getCameraIdList()
    }

    @Implementation
    override fun getCameraIdListNoLazy(): Array<String> {
        present()
        return super.getCameraIdListNoLazy()
    }

    @Implementation
    override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
        present()
        return super.getCameraCharacteristics(cameraId)
    }

    // Robolectric's camera list is static and emptied after each test.
    private fun present() {
        if (super.getCameraIdList().isEmpty()) addCamera(StandInCamera.ID, StandInCamera.characteristics())
    }

    companion object {
        @JvmStatic
        @Resetter
        fun resetStandIn() {
            StandInCamera.reset()
            ShadowCameraManager.reset()
        }
    }
}
