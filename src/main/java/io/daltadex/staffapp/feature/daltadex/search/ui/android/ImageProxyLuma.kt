package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy

import io.daltadex.staffapp.feature.daltadex.search.ui.LumaImage

import kotlin.math.max

/**
 * Subsamples the Y (luma) plane of [this] proxy, nearest-neighbour, to ~[targetWidth] columns. Returns
 * `null` for a non-YUV frame. Must be called while the proxy is still open.
 */
public fun ImageProxy.sampleLuma(targetWidth: Int): LumaImage? {
    val plane = planes.firstOrNull() ?: return null
    // Only in YUV_420_888 is the first plane 8-bit luma.
    if (format != ImageFormat.YUV_420_888) return null
    val buf = plane.buffer
    // For example, 640x480 with target 160 gives step 4 and a 160x120 output. Widths below the
    // target keep step 1.
    val step = max(1, width / targetWidth)
    val outW = width / step
    val outH = height / step
    val out = ByteArray(outW * outH)
    for (y in 0 until outH) {
        // rowStride and pixelStride account for row padding and interleaved samples in the plane
        // buffer.
        val row = y * step * plane.rowStride
        for (x in 0 until outW) out[y * outW + x] = buf.get(row + x * step * plane.pixelStride)
    }
    return LumaImage(outW, outH, out)
}
