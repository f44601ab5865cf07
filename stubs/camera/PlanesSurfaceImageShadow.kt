// Stand-in camera (stub): gives the images of an ImageReader three YUV planes (Robolectric leaves
// the native plane setup empty), filled for the stand-in camera's current frame.
package stubs.camera

import android.media.Image
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class PlanesSurfaceImageShadow : ShadowImageReader.ShadowSurfaceImage() {
    @field:RealObject
    lateinit var image: Any

    @Implementation
    fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
        val w = (image as Image).width
        val h = (image as Image).height
        // Gray I420: Y carries the frame number, U and V the neutral 128.
        val luma = StandInCamera.currentFrame.toByte()
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val create = planeClass.getDeclaredConstructor(
            image.javaClass,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            ByteBuffer::class.java,
        ).apply { isAccessible = true }
        fun plane(rowStride: Int, size: Int, value: Byte) =
            create.newInstance(image, rowStride, 1, ByteBuffer.allocateDirect(size).apply { repeat(size) { put(value) }; rewind() })
        val planes = java.lang.reflect.Array.newInstance(planeClass, 3)
        java.lang.reflect.Array.set(planes, 0, plane(w, w * h, luma))
        java.lang.reflect.Array.set(planes, 1, plane(w / 2, w / 2 * (h / 2), 128.toByte()))
        java.lang.reflect.Array.set(planes, 2, plane(w / 2, w / 2 * (h / 2), 128.toByte()))
        image.javaClass.getDeclaredField("mTimestamp").apply { isAccessible = true }
            .setLong(image, StandInCamera.timestampNs)
        return planes
    }
}
