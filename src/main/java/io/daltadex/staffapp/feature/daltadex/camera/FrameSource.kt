package io.daltadex.staffapp.feature.daltadex.camera

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Производитель кадров.
 */
interface FrameSource {
    /** Начать производство кадров в [sink]. */
    fun start(sink: FrameSink)

    /** Перестать производить новые кадры. */
    fun stop()
}

/**
 * Адаптирует кадры [FrameSource] к холодному [Flow].
 *
 * Гарантии:
 *  - `FrameSink.onFrame` только передаёт кадр в канал неблокирующим `trySend`; если канал
 *    кадр не принял, кадр сразу освобождается.
 *  - Канал conflated: непрочитанный кадр вытесняется новым и освобождается
 *    в `onUndeliveredElement`.
 *  - Если `emit` бросил, полученный кадр освобождается.
 *  - При любом завершении коллектора: `stop()` источника, затем `channel.cancel()`.
 *  - Остановка по [FrameSourceStop.Requested] или [FrameSourceStop.EndOfStream] завершает
 *    поток нормально; прочие причины приходят как [FrameSourceStoppedException].
 */
fun FrameSource.frames(): Flow<SourceFrame> = flow {
    // Conflated capacity keeps only the newest frame, and a displaced frame is released here. A
    // slow collector therefore skips frames instead of piling them up.
    val channel = Channel<SourceFrame>(
        capacity = Channel.CONFLATED,
        onUndeliveredElement = { it.release() },
    )

    // The sink is registered before the loop starts reading. Frames that arrive earlier wait in
    // the channel.
    start(object : FrameSink {
        override fun onFrame(frame: SourceFrame) {
            // Канал уже закрыт — кадр никому не достанется, освобождаем сами.
            if (channel.trySend(frame).isFailure) frame.release()
        }

        override fun onStopped(reason: FrameSourceStop) {
            if (reason is FrameSourceStop.Requested || reason is FrameSourceStop.EndOfStream) {
                // Closing without a cause ends the for loop normally, after any frame still
                // buffered has been delivered.
                channel.close()
            } else {
                channel.close(FrameSourceStoppedException(reason))
            }
        }
    })

    try {
        for (frame in channel) {
            try {
                emit(frame)
            } catch (t: Throwable) {
                // A frame taken out of the channel is no longer covered by onUndeliveredElement,
                // so it has to be released here.
                frame.release()
                throw t
            }
        }
    } catch (t: Throwable) {
        // Stop the source before cancelling. Cancelling releases any buffered frame, and later
        // trySend calls fail, so onFrame releases those frames.
        stop()
        channel.cancel()
        throw t
    }
    stop()
    channel.cancel()
}
