package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.camera.core.ImageProxy

import io.daltadex.sdk.recognizer.FrameBuffer
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.staffapp.feature.daltadex.search.ui.LumaImage
import io.daltadex.staffapp.feature.daltadex.search.ui.LumaSampler

import java.util.Collections
import java.util.WeakHashMap

/**
 * CameraX [LumaSampler] that reads the Y plane of the **still-open** [ImageProxy] behind each [ImageFrame].
 *
 * This sampler is paired with [adapt]: the wrapped adapter records `frame.buffer -> imageProxy` for each
 * converted frame and never closes the proxy. `sample(frame)` then pops that proxy and reads its Y plane into
 * a downsampled [LumaImage].
 *
 * Frames whose proxy was never recorded (e.g. when running without [adapt]) return `null` — a no-op gate, per
 * the [LumaSampler] contract.
 */
public class CameraXLumaSampler(private val targetWidth: Int = LumaImage.DEFAULT_SAMPLE_WIDTH) : LumaSampler {
    /**
     * Keys are weak, so entries for frames that are never sampled drop out once their buffer is
     * unreachable. The map is synchronized because adapt and sample may run on different threads.
     */
    private val proxies = Collections.synchronizedMap(WeakHashMap<FrameBuffer, ImageProxy>())

    /**
     * Wraps [adapter] so each frame's source proxy is recorded for a later [sample].
     */
    public fun adapt(adapter: (ImageProxy) -> ImageFrame): (ImageProxy) -> ImageFrame = { proxy ->
        adapter(proxy).also { proxies[it.buffer] = proxy }
    }

    override fun sample(frame: ImageFrame): LumaImage? {
        // Removing the entry means each proxy is sampled at most once. A second sample of the same
        // frame returns null.
        val proxy = proxies.remove(frame.buffer) ?: return null
        return try {
            proxy.sampleLuma(targetWidth)
        } catch (e: IllegalStateException) {
            null // proxy already closed; treat as no-op
        }
    }
}
