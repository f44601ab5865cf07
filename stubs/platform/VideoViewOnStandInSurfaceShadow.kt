// Stand-in (stub) for the splash's VideoView on this machine: the stand-in camera shadows
// SurfaceView.getHolder (stubs/camera), and Robolectric hands that method the shadow of the view it
// runs on, so a VideoView (a SurfaceView) needs a shadow of that kind, or constructing one fails.
// With it the VideoView's own code runs; no surface is created here, so nothing plays.
package stubs.platform

import android.widget.VideoView
import org.robolectric.annotation.Implements
import stubs.camera.SurfaceViewWithSurfaceShadow

/** Тень VideoView того же рода, что тень SurfaceView у камеры-заглушки. */
@Implements(VideoView::class)
class VideoViewOnStandInSurfaceShadow : SurfaceViewWithSurfaceShadow()
