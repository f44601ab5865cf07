package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Получатель кадров. Освобождение кадра ([SourceFrame.release]) — обязанность получателя,
 * который принял кадр.
 */
interface FrameSink {
    /**
     * Once called, the sink owns the frame and must release it, even when dropping it.
     */
    fun onFrame(frame: SourceFrame)


    fun onStopped(reason: FrameSourceStop) {}
}
