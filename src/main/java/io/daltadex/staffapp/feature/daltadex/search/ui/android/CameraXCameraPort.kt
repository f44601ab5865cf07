package io.daltadex.staffapp.feature.daltadex.search.ui.android

import io.daltadex.staffapp.feature.daltadex.camera.FrameSink
import io.daltadex.staffapp.feature.daltadex.camera.android.CameraXFrameSource
import io.daltadex.staffapp.feature.daltadex.search.ui.CameraPort

/**
 * Adapts [CameraXFrameSource] to [CameraPort]: torch passes through to the source, and [restart] stops the
 * source and starts it again with the same sink.
 */
public class CameraXCameraPort(
    private val source: CameraXFrameSource,
    private val sink: FrameSink,
) : CameraPort {
    override val hasTorch: Boolean get() = source.hasFlashUnit

    /**
     * The source's torch result is returned unchanged.
     */
    override fun setTorch(enabled: Boolean): Boolean = source.enableTorch(enabled)

    /**
     * Stop before start so the source is never started twice. The restart reuses the original
     * sink.
     */
    override fun restart() {
        source.stop()
        source.start(sink)
    }
}
