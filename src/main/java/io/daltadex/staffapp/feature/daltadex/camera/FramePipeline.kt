package io.daltadex.staffapp.feature.daltadex.camera

import io.daltadex.sdk.recognizer.ImageFrame
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Последовательный конвейер: обрабатывается не более одного кадра за раз, с буфером из одного последнего кадра:
 * пока идёт обработка, новые кадры не копятся в очередь, а заменяют ожидающий —
 * обрабатывается всегда самый свежий; вытесненный кадр освобождается.
 *
 * Остановка через [stop]: прекращает приём, освобождает ждущий кадр и закрывает канал —
 * цикл обработчика завершается, когда `receiveCatching` возвращает неуспех.
 *
 * Кадр освобождается всегда — и после успешной обработки, и после ошибки.
 */
class FramePipeline(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = defaultAnalysisDispatcher(),
    private val onError: (Throwable) -> Unit = {},
    private val onStop: (FrameSourceStop) -> Unit = {},
    analyze: suspend (ImageFrame) -> Unit,
) : FrameSink {
    enum class State { IDLE, RUNNING, PAUSED, STOPPED }

    private val handler = analyze
    private val stateRef = AtomicReference(State.IDLE)
    private val pending = AtomicReference<SourceFrame?>(null)
    // CONFLATED merges repeated wakeups into one; the frame itself lives in pending, so frames
    // never queue.
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)
    private val worker = AtomicReference<Job?>(null)

    private val received = AtomicLong()
    private val dropped = AtomicLong()
    private val processed = AtomicLong()
    private val failed = AtomicLong()

    val state: State
        get() = stateRef.get()

    @Suppress("unused")
    val metrics: FramePipelineMetrics
        get() = FramePipelineMetrics(
            received = received.get(),
            dropped = dropped.get(),
            processed = processed.get(),
            failed = failed.get(),
        )

    /** Запустить обработчик. Допускается только один вызов; повторный бросает [IllegalStateException]. */
    fun start() {
        // Only an IDLE pipeline can start; after stop the state stays STOPPED, so a pipeline
        // cannot be restarted.
        check(stateRef.compareAndSet(State.IDLE, State.RUNNING)) {
            "Конвейер уже запускался: $state"
        }
        val job = scope.launch(dispatcher) {
            // The loop ends once shutdown closes the channel; cancellation of the job also ends
            // it.
            while (wakeUp.receiveCatching().isSuccess) {
                // Pending may be null when a wakeup arrives after an earlier pass already took the
                // frame.
                pending.getAndSet(null)?.let { process(it) }
            }
        }
        worker.set(job)
        // Runs shutdown even when the scope cancels the job, so the state becomes STOPPED and the
        // pending frame is released.
        job.invokeOnCompletion { shutdown() }
    }

    /** Временно игнорировать кадры. Кадры отбрасываются, обработчик остаётся запущен. */
    fun pause() {
        if (stateRef.compareAndSet(State.RUNNING, State.PAUSED)) {
            drop(pending.getAndSet(null))
        }
    }

    /** Вернуть обработку кадров. Просачиваются только последующие; отброшенные во время паузы — навсегда потеряны. */
    fun resume() {
        stateRef.compareAndSet(State.PAUSED, State.RUNNING)
    }

    /** Остановить конвейер и отменить обработчик, не дожидаясь его завершения. */
    fun stop() {
        shutdown()
        // Shutdown comes first so frames arriving during cancellation are dropped.
        worker.get()?.cancel()
    }

    /** Остановить конвейер и дождаться завершения обработчика. */
    suspend fun stopAndJoin() {
        stop()
        worker.get()?.join()
    }

    override fun onFrame(frame: SourceFrame) {
        received.incrementAndGet()
        if (stateRef.get() != State.RUNNING) {
            drop(frame)
        } else {
            drop(pending.getAndSet(frame))
            // Re-check after the swap: if pause or stop ran in between, the frame would stay in
            // pending with no one to release it.
            if (stateRef.get() != State.RUNNING) {
                drop(pending.getAndSet(null))
            } else {
                wakeUp.trySend(Unit)
            }
        }
    }

    override fun onStopped(reason: FrameSourceStop) = onStop(reason)

    private suspend fun process(frame: SourceFrame) = try {
        // A pause between taking the frame and handling it turns the frame into a drop.
        if (stateRef.get() == State.RUNNING) {
            handler(frame.frame)
            processed.incrementAndGet()
        } else {
            dropped.incrementAndGet()
        }
    } catch (ce: CancellationException) {
        // Если корутина ещё активна, CancellationException брошен обработчиком кадра — это сбой кадра, а не остановка.
        if (!currentCoroutineContext().isActive) throw ce
        // A handler-thrown CancellationException counts as a failed frame.
        failed.incrementAndGet()
        onError(ce)
    } catch (e: Exception) {
        failed.incrementAndGet()
        onError(e)
    } finally {
        // Runs on success, failure and cancellation alike.
        frame.releaseReporting(onError)
    }

    private fun shutdown() {
        stateRef.set(State.STOPPED)
        wakeUp.close()
        drop(pending.getAndSet(null))
    }

    private fun drop(frame: SourceFrame?) {
        if (frame != null) {
            dropped.incrementAndGet()
            frame.releaseReporting(onError)
        }
    }
}
