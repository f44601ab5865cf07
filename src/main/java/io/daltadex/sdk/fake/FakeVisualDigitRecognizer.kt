/*
 * Stands in for the visual digit recognizer in tests and never reads pixels. It takes the objects
 * a frame "contains" either from a fake buffer attached to the frame or from an annotation track
 * looked up by the frame's timestamp in milliseconds. An atomic state moves from created to ready
 * on initialize and to closed on close, and analyze checks it both before and after taking a
 * mutex, so calls run one at a time. Inside the lock, a configurable delay runs as a job in an
 * internal scope, which close cancels to turn an in-flight call into a CANCELLED error. The
 * surviving objects are then filtered by length, alphabet, ROI centre and confidence.
 */
package io.daltadex.sdk.fake

import io.daltadex.sdk.recognizer.DaltadexSdkInfo
import io.daltadex.sdk.recognizer.DeviceSupport
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognitionResult
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Контрактный стаб [VisualDigitRecognizer] для тестов без реального ML/камеры.
 *
 * Эмулирует наблюдаемое поведение: state-machine (0 CREATED → 1 READY → 2 CLOSED),
 * one-at-a-time (Mutex), время (delay), фильтрацию (length/alphabet/minConfidence/ROI),
 * CLOSED (CANCELLED), ошибки initialize. Пиксели НЕ декодирует — «глаз» берёт разметку
 * кадра из [FakeFrameBuffer] (in-process), иначе — фоновая [annotations]-дорожка по времени.
 */
class FakeVisualDigitRecognizer(
    private val annotations: FakeAnnotations = FakeAnnotations.EMPTY,
    private val analyzeDelayMs: Long = 0,
    private val deviceSupport: DeviceSupport = DeviceSupport.SUPPORTED,
    private val modelVersion: String = annotations.modelVersion,
    private val initializeError: RecognizerErrorCode? = null,
    private val defaultMinConfidence: Float = DEFAULT_MIN_CONFIDENCE,
) : VisualDigitRecognizer {

    /**
     * Holds the companion's state codes; only initialize and close write it, while every query
     * reads it without the lock.
     */
    private val state = AtomicInteger(CREATED)
    private val mutex = Mutex()
    /**
     * Holds the delay job of the call currently inside the lock, so that close, which takes no
     * lock, can cancel it.
     */
    private val activeJob = AtomicReference<Job?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Starts from the default config's timeout and is replaced only by a successful initialize;
     * analyze reads it under the lock.
     */
    private var timeoutMs: Long = RecognizerConfig().analyzeTimeoutMs

    /**
     * A repeat call after success returns at once without checking the new config, and a closed
     * recognizer cannot be reopened.
     */
    override suspend fun initialize(config: RecognizerConfig) {
        when (state.get()) {
            READY -> return
            CLOSED -> throw RecognizerException(RecognizerErrorCode.INVALID_STATE, "Движок закрыт")
        }
        // A cpuThreads value of zero passes; only negative values are rejected.
        if (config.analyzeTimeoutMs <= 0 || config.cpuThreads < 0) {
            throw RecognizerException(RecognizerErrorCode.INVALID_ARGUMENT, "Некорректный RecognizerConfig")
        }
        // Config checks run before the injected error, so a bad config takes precedence. A failed
        // call leaves the state CREATED, so initialize can be retried.
        initializeError?.let {
            throw RecognizerException(it, "Fake: ошибка инициализации")
        }
        timeoutMs = config.analyzeTimeoutMs
        // compareAndSet rather than set, so that a close racing with initialize keeps the state
        // CLOSED.
        state.compareAndSet(CREATED, READY)
    }

    /**
     * Before initialize and after close, the queries report unsupported, an empty model version
     * and an unknown license.
     */
    override fun deviceSupport(): DeviceSupport =
        if (state.get() == READY) deviceSupport else DeviceSupport.UNSUPPORTED

    override fun sdkVersion(): String = DaltadexSdkInfo.VERSION

    override fun modelVersion(): String = if (state.get() == READY) modelVersion else ""

    override fun licenseStatus(): LicenseStatus =
        if (state.get() == READY) LicenseStatus.EVALUATION else LicenseStatus.UNKNOWN

    override suspend fun analyze(frame: ImageFrame, options: RecognitionOptions): RecognitionResult {
        // Fails fast without queuing on the lock.
        checkReady()
        validate(frame, options) // валидация вне мьютекса — мгновенная
        return mutex.withLock {
            // Re-check уже под Mutex: close() мог прийти во время ожидания блокировки (state→CLOSED),
            // тогда вызов ДОЛЖЕН вернуть INVALID_STATE, а не выдать результат.
            checkReady()
            // Timing starts after the lock is held, so time spent waiting behind other callers is
            // not counted in processingTimeMs.
            val started = TimeSource.Monotonic.markNow()
            val seen = see(frame) // то, что «увидел» кадр (до фильтров)

            // Эмуляция времени + watchdog + отмена через close(). Берём диспатчер вызывающего
            // (тогда runTest видит delay как virtual time).
            val dispatcher = coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default
            // The delay runs as a job in the internal scope, not as a plain delay, so that close
            // can cancel it through activeJob.
            val job = scope.async(dispatcher) { delay(analyzeDelayMs) }
            activeJob.set(job)
            try {
                // With a zero delay the job is never awaited and the watchdog cannot fire.
                if (analyzeDelayMs > 0) {
                    // For example, analyzeDelayMs 500 with timeoutMs 200 yields null after 200 ms
                    // and an INTERNAL error; the finally block then cancels the still-running job.
                    val completed = withTimeoutOrNull(timeoutMs) { job.await() }
                    if (completed == null) {
                        throw RecognizerException(
                            RecognizerErrorCode.INTERNAL,
                            "Watchdog: analyze дольше $timeoutMs мс",
                        )
                    }
                }
                // A per-call minConfidence overrides the constructor default of 0.8.
                val minConf = options.minConfidence ?: defaultMinConfidence
                // roi — необязательный «прицел»; если не задан, весь кадр по умолчанию.
                val roi = frame.roi ?: NormalizedRect.FULL
                // Фильтрация: длина, алфавит, прицел по центру bbox, минимальная уверенность.
                val detections = seen
                    .filter { it.text.length in options.allowedLengths }
                    .filter { obj -> obj.text.all { it in options.alphabet } }
                    .filter { obj -> roi.contains(NormalizedPoint((obj.bbox.left + obj.bbox.right) / 2f, (obj.bbox.top + obj.bbox.bottom) / 2f)) }
                    .filter { obj -> obj.confidence >= minConf }
                    .map { it.toDetection() }
                // Converting microseconds divided by 1000 keeps fractional milliseconds; for
                // example, 1500 µs gives 1.5.
                RecognitionResult(detections, processingTimeMs = started.elapsedNow().inWholeMicroseconds / 1000.0)
            } catch (e: CancellationException) {
                // close() отменил текущий анализ — CANCELLED. Если же отменил
                // сам вызывающий — переброс.
                if (state.get() == CLOSED) {
                    // close sets CLOSED before cancelling the job, so the awaited job's
                    // cancellation lands here as CANCELLED.
                    throw RecognizerException(RecognizerErrorCode.CANCELLED, "Движок закрыт")
                }
                // The caller's own cancellation is rethrown unchanged.
                throw e
            } finally {
                // Runs on every exit path, including watchdog timeout and filter success.
                job.cancel() // никакой утечки ресурсов под нагрузкой
                // Clears the reference only if it still points to this call's job.
                activeJob.compareAndSet(job, null)
            }
        }
    }

    override fun close() {
        // getAndSet makes close idempotent: only the first call cancels anything.
        if (state.getAndSet(CLOSED) == CLOSED) return
        // The state is already CLOSED here, which is what lets analyze report CANCELLED rather
        // than rethrow.
        activeJob.get()?.cancel() // inFlight анализ → CANCELLED
        scope.cancel()
    }

    /**
     * Зрение кадра:
     *  - in-process ([FakeFrameBuffer]) — «глаз» читает разметку буфера (пиксели не декодирует);
     *  - иначе — фоновая [annotations]-дорожка по времени кадра.
     */
    private fun see(frame: ImageFrame): List<FakeObject> {
        val buffer = frame.buffer
        // Integer division turns nanoseconds into milliseconds; for example, 2_500_000 ns becomes
        // 2.
        return if (buffer is FakeFrameBuffer) buffer.read()
        else annotations.at(frame.timestampNs / NANOS_PER_MS)
    }

    /**
     * READY passes; CREATED raises NOT_INITIALIZED and CLOSED raises INVALID_STATE.
     */
    private fun checkReady() {
        when (state.get()) {
            CREATED -> throw RecognizerException(RecognizerErrorCode.NOT_INITIALIZED, "Вызовите initialize()")
            CLOSED -> throw RecognizerException(RecognizerErrorCode.INVALID_STATE, "Движок закрыт")
        }
    }

    /**
     * Returning Nothing lets the compiler treat each call as terminating.
     */
    private fun validateInvalid(message: String): Nothing =
        throw RecognizerException(RecognizerErrorCode.INVALID_ARGUMENT, message)

    /**
     * Runs outside the lock and throws on the first failed check, in this order: size, rotation,
     * ROI, lengths, alphabet and confidence.
     */
    private fun validate(frame: ImageFrame, options: RecognitionOptions) {
        if (frame.width <= 0 || frame.height <= 0) validateInvalid("Пустой кадр")
        if (frame.rotationDegrees !in intArrayOf(0, 90, 180, 270)) {
            validateInvalid("rotationDegrees должен быть 0, 90, 180 или 270")
        }
        frame.roi?.let { if (!it.isValid) validateInvalid("Некорректная ROI") }
        // A zero or negative length is rejected under the same message as an empty set.
        if (options.allowedLengths.isEmpty() || options.allowedLengths.any { it <= 0 }) {
            validateInvalid("allowedLengths пуст")
        }
        if (options.alphabet.isEmpty()) validateInvalid("alphabet пуст")
        // The bounds are inclusive, so 0 and 1 are both accepted.
        options.minConfidence?.let { if (it !in 0f..1f) validateInvalid("minConfidence вне 0..1") }
    }

    private companion object {
        const val CREATED = 0
        const val READY = 1
        const val CLOSED = 2
        const val DEFAULT_MIN_CONFIDENCE = 0.8f
        const val NANOS_PER_MS = 1_000_000L
    }
}
