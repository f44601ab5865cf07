/*
 * Checks how toImageFrame turns a CameraX ImageProxy into an ImageFrame. YuvProxy is a hand-built
 * 4×4 YUV_420_888 frame whose planes hold known luma and chroma values. Because those values are
 * known, the test can read single RGB pixels back from the resulting YuvFrameBuffer. It also
 * confirms that timestamp, size, rotation, region of interest and mirroring pass through
 * unchanged. The same double reporting JPEG checks that any other format is refused with
 * INVALID_ARGUMENT.
 */
package io.daltadex.sdk.litert

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameAdaptersTest {
    /** A camera frame double: 4×4 YUV_420_888, Y rows padded to 6 bytes, U/V interleaved (pixel stride 2). */
    private class YuvProxy(private val format: Int) : ImageProxy {
        // Luma: 128 top left, 76 top right, 29 bottom; 0xFF in the row padding.
        private val yBytes = ByteArray(6 * 4) { i ->
            when {
                i % 6 >= 4 -> 255
                i / 6 >= 2 -> 29
                i % 6 < 2 -> 128
                else -> 76
            }.toByte()
        }
        // Chroma samples (cx, cy): (0,0) gray, (1,0) red, (0,1) blue; interleaved U,V.
        private val uv = byteArrayOf(128.toByte(), 128.toByte(), 85, 255.toByte(), 255.toByte(), 107, 128.toByte(), 128.toByte())

        /**
         * The strides tell the reader how to step through the bytes: a row stride of 6 skips the
         * two padding bytes of each luma row, and a chroma pixel stride of 2 skips the other
         * plane's interleaved byte.
         */
        private class Plane(val bytes: ByteBuffer, val row: Int, val pixel: Int) : ImageProxy.PlaneProxy {
            override fun getRowStride() = row
            override fun getPixelStride() = pixel
            override fun getBuffer() = bytes
        }

        /**
         * U and V share one array. U reads uv from index 0, and V is a slice that starts at index
         * 1, so with pixel stride 2 the V of chroma sample k is uv[2k+1]. For sample (1,0) at
         * offset 2, that gives U 85 and V 255.
         */
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(
            Plane(ByteBuffer.wrap(yBytes), 6, 1),
            Plane(ByteBuffer.wrap(uv), 4, 2),
            Plane(ByteBuffer.wrap(uv, 1, 7).slice(), 4, 2),
        )
        /**
         * getTagBundle and getCropRect throw, so the test would fail with that exception if the
         * conversion called either. The timestamp 123 and rotation 90 are the values asserted on
         * the frame.
         */
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = throw UnsupportedOperationException()
            override fun getTimestamp() = 123L
            override fun getRotationDegrees() = 90
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        override fun getFormat() = format
        override fun getWidth() = 4
        override fun getHeight() = 4
        override fun close() = Unit
        override fun getCropRect(): Rect = throw UnsupportedOperationException()
        override fun setCropRect(rect: Rect?) = Unit
        override fun getImage(): Image? = null
    }

    @Test
    fun yuvImageBecomesFrame() {
        val roi = NormalizedRect(0.1f, 0.1f, 0.9f, 0.9f)
        val frame = YuvProxy(ImageFormat.YUV_420_888).toImageFrame(roi = roi, mirrored = true)
        assertEquals(listOf(123L, 4L, 4L, 90L), listOf(frame.timestampNs, frame.width.toLong(), frame.height.toLong(), frame.rotationDegrees.toLong()))
        assertEquals(PixelFormat.YUV_420_888, frame.pixelFormat)
        assertEquals(roi, frame.roi)
        assertEquals(true, frame.mirrored)
        val buffer = frame.buffer as YuvFrameBuffer
        // Pixel (1,1) has luma 128 and falls in chroma sample (0,0), the gray one. Pixel (3,1) has
        // luma 76 and chroma (1,0), the red one. Pixel (0,3) has luma 29 and chroma (0,1), the
        // blue one.
        assertEquals(0x808080, buffer.rgb(1, 1))
        assertEquals(0xFE0000, buffer.rgb(3, 1))
        assertEquals(0x0000FE, buffer.rgb(0, 3))
        // The JPEG double has the same planes and metadata, so only the reported format decides
        // the refusal.
        val error = assertThrows(RecognizerException::class.java) { YuvProxy(ImageFormat.JPEG).toImageFrame() }
        assertEquals(RecognizerErrorCode.INVALID_ARGUMENT, error.code)
    }
}
