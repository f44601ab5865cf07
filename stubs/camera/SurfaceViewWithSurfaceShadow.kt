// Stand-in camera (stub): Robolectric's SurfaceView holder has no Surface and never reports a size,
// so a PreviewView would never hand CameraX a preview surface. This holder behaves as a device's does:
// its Surface (over a SurfaceTexture) is valid only while the view has a non-empty frame from layout,
// and the size that is asked of it is reported once the view has that frame: posted at once if it has
// it, else when the layout that gives it one is done.
package stubs.camera

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
open class SurfaceViewWithSurfaceShadow : ShadowSurfaceView() {
    private val previewSurface by lazy { Surface(SurfaceTexture(0)) }
    // Before its first layout a device's SurfaceView hands out a Surface that is not valid.
    private val noSurface by lazy { Surface().apply { release() } }
    private var askedSize: Pair<Int, Int>? = null
    private val holder by lazy {
        val fake = fakeSurfaceHolder
        realView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> reportAskedSize() }
        object : SurfaceHolder by fake {
            override fun getSurface(): Surface = if (hasFrame()) previewSurface else noSurface

            override fun setFixedSize(width: Int, height: Int) {
                fake.setFixedSize(width, height)
                askedSize = width to height
                if (hasFrame()) Handler(Looper.getMainLooper()).post { reportAskedSize() }
            }
        }
    }

    private fun hasFrame() = realView.width > 0 && realView.height > 0

    private fun reportAskedSize() {
        val (width, height) = askedSize?.takeIf { hasFrame() } ?: return
        askedSize = null
        fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
