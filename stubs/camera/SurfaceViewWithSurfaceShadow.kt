// Stand-in camera (stub): Robolectric's SurfaceView holder has no Surface and never reports a size,
// so a PreviewView would never hand CameraX a preview surface. This holder returns a Surface over a
// SurfaceTexture and reports the size that is asked of it, as a display would.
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
    private val holder by lazy {
        val fake = fakeSurfaceHolder
        object : SurfaceHolder by fake {
            override fun getSurface(): Surface = previewSurface

            override fun setFixedSize(width: Int, height: Int) {
                fake.setFixedSize(width, height)
                Handler(Looper.getMainLooper()).post { fake.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height) }
            }
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
