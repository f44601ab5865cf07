package io.daltadex.sdk.litert

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.ImageProxy
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.PixelFormat
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException

/**
 * Мост от CameraX к ядру: отдаёт кадр CameraX как [ImageFrame] с zero-copy буфером [YuvFrameBuffer].
 *
 * Чтение пикселей идёт поверх живых plane-буферов кадра — без копии в массив. Поэтому буфер
 * действителен, только пока кадр не закрыт.
 *
 * Поворот: [ImageFrame] получает сырые ширину/высоту кадра и `rotationDegrees` из
 * [androidx.camera.core.ImageInfo] — кадр не поворачивается, поворот учитывает потребитель.
 */
fun ImageProxy.toImageFrame(roi: NormalizedRect? = null, mirrored: Boolean = false): ImageFrame {
    // Reject anything but YUV_420_888 with at least three planes before planes 0..2 are indexed;
    // the error message carries the raw format integer.
    if (format != ImageFormat.YUV_420_888 || planes.size < 3) unsupported(format)
    // YUV_420_888 plane order is Y, then U (Cb), then V (Cr).
    val y = planes[0]
    val u = planes[1]
    // The V plane is read with the U plane's row and pixel strides.
    val v = planes[2]
    // Не transpose'им: сырые буферы кадра + rotationDegrees.
    return ImageFrame(
        timestampNs = imageInfo.timestamp,
        width = width,
        height = height,
        rotationDegrees = imageInfo.rotationDegrees,
        mirrored = mirrored,
        pixelFormat = PixelFormat.YUV_420_888,
        roi = roi,
        buffer = YuvFrameBuffer(
            width = width, height = height,
            y = y.buffer, yRowStride = y.rowStride, yPixelStride = y.pixelStride,
            u = u.buffer, v = v.buffer, uvRowStride = u.rowStride, uvPixelStride = u.pixelStride,
        ),
    )
}

/**
 * Кадр [android.media.Image] в [ImageFrame] — для кадров без [ImageProxy]-обёртки.
 * [rotationDegrees] передаёт вызывающий. Тот же zero-copy [YuvFrameBuffer], что и у
 * [ImageProxy.toImageFrame]. Валиден, пока [android.media.Image] не закрыт.
 */
fun Image.toImageFrame(
    rotationDegrees: Int,
    roi: NormalizedRect? = null,
    mirrored: Boolean = false,
): ImageFrame {
    // This is the same check as the ImageProxy variant; the timestamp comes from Image.timestamp
    // and the rotation from the caller.
    if (format != ImageFormat.YUV_420_888 || planes.size < 3) unsupported(format)
    val y = planes[0]
    val u = planes[1]
    val v = planes[2]
    return ImageFrame(
        timestampNs = timestamp,
        width = width,
        height = height,
        rotationDegrees = rotationDegrees,
        mirrored = mirrored,
        pixelFormat = PixelFormat.YUV_420_888,
        roi = roi,
        buffer = YuvFrameBuffer(
            width = width, height = height,
            y = y.buffer, yRowStride = y.rowStride, yPixelStride = y.pixelStride,
            u = u.buffer, v = v.buffer, uvRowStride = u.rowStride, uvPixelStride = u.pixelStride,
        ),
    )
}

/**
 * The Nothing return type lets callers use this as a one-line guard with no else branch.
 */
private fun unsupported(format: Int): Nothing =
    throw RecognizerException(
        RecognizerErrorCode.INVALID_ARGUMENT,
        "Поддерживается только YUV_420_888, получен формат $format",
    )
