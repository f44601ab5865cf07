package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Производитель кадров.
 */
interface FrameSource {
    /** Начать производство кадров в [sink]. */
    fun start(sink: FrameSink)

    /** Перестать производить новые кадры. */
    fun stop()
}
