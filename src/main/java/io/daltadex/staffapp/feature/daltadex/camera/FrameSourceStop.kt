package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Only Requested and EndOfStream end frames() normally. Every other case reaches the collector as
 * FrameSourceStoppedException.
 */
sealed interface FrameSourceStop {
    /** другой [CameraClient] перехватил камеру */
    data class Preempted(val by: CameraClient) : FrameSourceStop

    /** камеру уже держит другой клиент — открыть нельзя */
    data class CameraBusy(val holder: CameraClient) : FrameSourceStop

    data object Requested : FrameSourceStop // stop requested by collector

    data object EndOfStream : FrameSourceStop // stream ended

    // source failed with [cause]
    data class Failed(val cause: Throwable) : FrameSourceStop
}
