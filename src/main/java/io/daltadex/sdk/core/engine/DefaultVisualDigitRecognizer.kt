/*
 * Implements the recognizer engine as a three-state machine (Created, Ready, Closed) held in an
 * atomic reference that status getters read without locking. initialize verifies the license, then
 * loads a model bundle with up to MODEL_ATTEMPTS tries, opens detector and recognizer sessions
 * with accelerator fallback, checks their tensor shapes, benchmarks the device and publishes a
 * Ready state. analyze requires that Ready state, validates the frame, runs one pipeline job at a
 * time on the internal scope under a timeout, and maps failures to RecognizerException. close
 * switches to Closed, cancels the running job and closes the sessions asynchronously.
 */
package io.daltadex.sdk.core.engine

import io.daltadex.sdk.core.PlatformEnvironment
import io.daltadex.sdk.core.frame.ReadableFrameBuffer
import io.daltadex.sdk.core.pipeline.BufferGuard
import io.daltadex.sdk.core.pipeline.DbPostprocess
import io.daltadex.sdk.core.pipeline.RecognitionPipeline
import io.daltadex.sdk.core.pipeline.StageTimings
import io.daltadex.sdk.core.runtime.InferenceRuntime
import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.license.LicenseVerifier
import io.daltadex.sdk.model.ModelBundle
import io.daltadex.sdk.model.ModelSpec
import io.daltadex.sdk.recognizer.Accelerator
import io.daltadex.sdk.recognizer.DaltadexSdkInfo
import io.daltadex.sdk.recognizer.DeviceBenchmark
import io.daltadex.sdk.recognizer.DeviceSupport
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.PerformanceProfile
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognitionResult
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Реализация [VisualDigitRecognizer], объединяющая runtime, лицензию,
 * модели, бенчмарк устройства и пайплайн.
 *
 * Состояние: [State]. Устойчивость: инициализация с retry и фолбэком модели, watchdog на
 * [analyze]; любой сбой тяжёлого пути → [RecognizerException].
 */
class DefaultVisualDigitRecognizer(
    private val environment: () -> PlatformEnvironment?,
    private val licenseVerifier: LicenseVerifier = LicenseVerifier(),
    private val thresholds: ProfileThresholds = ProfileThresholds(),
    /** Единый dispatcher тяжёлого пути; по умолчанию — с параллелизмом 1. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
) : VisualDigitRecognizer {

    // ---------- внутреннее состояние ----------

    internal sealed interface State {
        /**
         * Initial state; it leaves only through initialize's compare-and-set to Ready or through
         * close.
         */
        data object Created : State
        /**
         * Everything analyze and the status getters need; the sessions in it are closed either by
         * close or, if close won the race, by initialize itself.
         */
        class Ready(
            val pipeline: RecognitionPipeline,
            val sessions: List<InferenceSession>,
            val bundle: ModelBundle,
            val benchmark: DeviceBenchmark,
            val licenseStatus: LicenseStatus,
            val timeoutMs: Long,
        ) : State
        /**
         * Terminal state: initialize and analyze reject it, and a repeated close returns early.
         */
        data object Closed : State
    }

    /**
     * The SupervisorJob keeps one failed analyze job from cancelling the scope; only close cancels
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Serializes initialize, so a second concurrent call waits, then sees Ready and returns
     * without loading again.
     */
    private val initMutex = Mutex()
    /**
     * Allows only one pipeline run at a time, whatever dispatcher is passed in.
     */
    private val analyzeMutex = Mutex()
    private val state = AtomicReference<State>(State.Created)
    /**
     * Holds the job of the current analyze call so that close can cancel it from another thread.
     */
    private val inFlight = AtomicReference<Deferred<*>?>(null)

    // ---------- жизненный цикл ----------

    override suspend fun initialize(config: RecognizerConfig) {
        initMutex.withLock {
            when (state.get()) {
                is State.Ready -> return // идемпотентность
                State.Closed -> throw RecognizerException(RecognizerErrorCode.INVALID_STATE, "Движок закрыт")
                State.Created -> Unit
            }
            // A zero or negative timeout is rejected, while cpuThreads of 0 passes and goes to the
            // runtime unchanged.
            if (config.analyzeTimeoutMs <= 0L || config.cpuThreads < 0) {
                throw RecognizerException(RecognizerErrorCode.INVALID_ARGUMENT, "Некорректный RecognizerConfig")
            }
            val env = environment()
                ?: throw RecognizerException(
                    RecognizerErrorCode.UNSUPPORTED_DEVICE,
                    "Runtime Daltadex не подключён",
                )
            // The license is checked before any model work; when it gives no reason, the message
            // falls back to the status name.
            val license = licenseVerifier.verify(config.licenseKey, env.applicationId)
            if (!license.allowsRecognition) {
                throw RecognizerException(
                    RecognizerErrorCode.LICENSE_INVALID,
                    license.reason ?: license.status.name,
                )
            }
            // Loading runs on the engine dispatcher; guarded lets cancellation and
            // RecognizerException through and wraps anything else.
            val ready = guarded {
                withContext(dispatcher) { load(env, config, license.status) }
            }
            // Other initialize calls are locked out, so this can fail only when close ran during
            // loading; close saw Created and closed nothing, so the new sessions are closed here.
            if (!state.compareAndSet(State.Created, ready)) {
                ready.sessions.forEach { it.close() }
                throw RecognizerException(RecognizerErrorCode.INVALID_STATE, "Движок закрыт во время инициализации")
            }
        }
    }

    /** Загрузка с retry и фолбэком модели: broken-версию помечаем и пробуем снова. */
    private fun load(env: PlatformEnvironment, config: RecognizerConfig, license: LicenseStatus): State.Ready {
        var lastError: RecognizerException? = null
        // Each attempt calls loadActive again after the previous failed bundle's version was
        // reported broken; after three MODEL_LOAD_FAILED attempts the last of those errors is
        // thrown.
        repeat(MODEL_ATTEMPTS) {
            val bundle = env.modelManager.loadActive()
            val sessions = mutableListOf<InferenceSession>()
            try {
                val detector = openSession(env.runtime, bundle.detector, config)
                sessions += detector
                val recognizer = openSession(env.runtime, bundle.recognizer, config)
                sessions += recognizer
                val pipeline = createPipeline(bundle, detector, recognizer)
                val benchmarking = DeviceBenchmarking(thresholds, env.device, env.benchmarkCache)
                // The cache key is built from the opened detector session, so it records the
                // accelerator actually chosen, not the one requested.
                val key = benchmarkKey(env, bundle, detector, config)
                val benchmark = benchmarking.run(detector, recognizer, key)
                // The box limit comes from the measured profile, e.g. MID gives 30.
                pipeline.maxBoxes = maxBoxes(benchmark.profile)
                return State.Ready(pipeline, sessions, bundle, benchmark, license, config.analyzeTimeoutMs)
            } catch (e: Throwable) {
                // Sessions opened in a failed attempt are closed before the next attempt starts or
                // the error leaves load().
                sessions.forEach { it.close() }
                // Only MODEL_LOAD_FAILED leads to a retry; any other error, OutOfMemoryError
                // included, leaves load() at once after the sessions are closed.
                if (e is RecognizerException && e.code == RecognizerErrorCode.MODEL_LOAD_FAILED) {
                    lastError = e
                    env.modelManager.reportBroken(bundle.version)
                } else throw e
            }
        }
        // The fallback error is used only if no attempt ran.
        throw lastError ?: RecognizerException(RecognizerErrorCode.MODEL_LOAD_FAILED, "Модель не загружена")
    }

    /**
     * Сессия на лучшем доступном ускорителе с fallback на CPU. Кандидаты перебираются
     * по очереди; heap-ошибки никогда не глотаем. Если ни один кандидат не открылся —
     * MODEL_LOAD_FAILED.
     */
    private fun openSession(runtime: InferenceRuntime, model: ByteArray, config: RecognizerConfig): InferenceSession {
        val available = runtime.availableAccelerators()
        // Example: AUTO on a runtime reporting only CPU gives [GPU, CPU], which the filter reduces
        // to [CPU]; CPU is never filtered out, so at least one candidate is always tried.
        val candidates = when (config.accelerator) {
            Accelerator.AUTO -> listOf(Accelerator.GPU, Accelerator.CPU)
            Accelerator.CPU -> listOf(Accelerator.CPU)
            else -> listOf(config.accelerator, Accelerator.CPU)
        }.filter { it == Accelerator.CPU || it in available }
        var lastError: Throwable? = null
        for (accelerator in candidates) {
            try {
                return runtime.createSession(model, accelerator, config.cpuThreads)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // Memory exhaustion is rethrown as is, so load() does not treat it as a retryable
                // model fault.
                if (t.isOutOfMemory()) throw t
                lastError = t
            }
        }
        // Reached only after every candidate threw; the last failure becomes the cause.
        throw RecognizerException(
            RecognizerErrorCode.MODEL_LOAD_FAILED,
            "Модель не открывается в ${runtime.name}: ${lastError?.message}",
            reason = ModelLoadFailure.COMPATIBILITY,
            cause = lastError,
        )
    }

    /**
     * Форма входов и выхода сессий обязана совпадать с манифестом до первого `run()`.
     * Входы — HWC (не NCHW): `[1, H, W, 3]`.
     */
    private fun createPipeline(
        bundle: ModelBundle,
        detector: InferenceSession,
        recognizer: InferenceSession,
    ): RecognitionPipeline {
        val spec = bundle.spec
        // The detector input must be exactly [1, H, W, 3] from the manifest, e.g. [1, 640, 640, 3]
        // for a 640×640 spec; an NCHW tensor [1, 3, 640, 640] fails here.
        if (!detector.inputShape.contentEquals(
                intArrayOf(1, spec.detectorInputHeight, spec.detectorInputWidth, 3),
            )
        ) {
            throw incompatible(spec, "вход детектора ${detector.inputShape.contentToString()} не совпадает с манифестом")
        }
        if (!recognizer.inputShape.contentEquals(
                intArrayOf(1, spec.recognizerInputHeight, spec.recognizerInputWidth, 3),
            )
        ) {
            throw incompatible(spec, "вход распознавателя ${recognizer.inputShape.contentToString()} не совпадает с манифестом")
        }
        val raw = recognizer.outputShape
        // The output must be rank 3 with a last dimension of alphabet length plus one, e.g. 11 for
        // a ten-character alphabet.
        if (raw.size != 3 || raw[2] != spec.alphabet.length + 1) {
            throw incompatible(spec, "выход распознавателя ${raw.contentToString()} не соответствует алфавиту")
        }
        // Shape checks run before the pipeline is built, so a mismatch is reported with the
        // manifest version instead of failing inside the first run.
        return try {
            RecognitionPipeline(spec, detector, recognizer)
        } catch (e: IllegalArgumentException) {
            // Отказ конструктора пайплайна — тоже несовместимость пакета: retry-петля в load()
            // обработает его как MODEL_LOAD_FAILED.
            throw incompatible(spec, e.message.orEmpty(), e)
        }
    }

    /**
     * Every compatibility fault uses MODEL_LOAD_FAILED so that the retry loop in load() reports
     * the bundle as broken and tries again.
     */
    private fun incompatible(spec: ModelSpec, detail: String, cause: Throwable? = null): RecognizerException =
        RecognizerException(
            RecognizerErrorCode.MODEL_LOAD_FAILED,
            "Модель ${spec.version}: $detail",
            reason = ModelLoadFailure.COMPATIBILITY,
            cause = cause,
        )

    /**
     * Six fields joined by "|", e.g. "v3|build|sdk|runtime|GPU|4"; a change in any of them, such
     * as the thread count, gives a different key.
     */
    private fun benchmarkKey(
        env: PlatformEnvironment,
        bundle: ModelBundle,
        detector: InferenceSession,
        config: RecognizerConfig,
    ): String = listOf(
        bundle.version,
        env.device.osBuild,
        DaltadexSdkInfo.VERSION,
        env.runtime.name,
        detector.accelerator.name,
        config.cpuThreads,
    ).joinToString("|")

    // ---------- чтение статуса ----------

    override fun deviceSupport(): DeviceSupport = performanceProfile().deviceSupport

    /**
     * Any state other than Ready reports OFF, and deviceSupport is derived from that value.
     */
    override fun performanceProfile(): PerformanceProfile =
        (state.get() as? State.Ready)?.benchmark?.profile ?: PerformanceProfile.OFF

    override fun deviceBenchmark(): DeviceBenchmark? = (state.get() as? State.Ready)?.benchmark

    /**
     * Timings of the pipeline's most recent run, or null before initialization and after close.
     */
    fun lastStageTimings(): StageTimings? = (state.get() as? State.Ready)?.pipeline?.lastTimings

    override fun sdkVersion(): String = DaltadexSdkInfo.VERSION

    /**
     * An empty string stands for "no model" outside Ready.
     */
    override fun modelVersion(): String = (state.get() as? State.Ready)?.bundle?.version.orEmpty()

    override fun licenseStatus(): LicenseStatus =
        (state.get() as? State.Ready)?.licenseStatus ?: LicenseStatus.UNKNOWN

    // ---------- анализ ----------

    override suspend fun analyze(frame: ImageFrame, options: RecognitionOptions): RecognitionResult {
        // NOT_INITIALIZED проверяется до проверки аргументов.
        requireReady()
        // Validation happens before the lock, so bad input fails at once instead of waiting behind
        // a running analysis.
        val buffer = validate(frame, options)
        return analyzeMutex.withLock {
            // The state is checked again because close may have run while this call waited for the
            // lock.
            val ready = requireReady()
            val started = TimeSource.Monotonic.markNow()
            val guard = BufferGuard()
            // The job belongs to the engine scope, not to the caller, so close can cancel it; for
            // the same reason a timeout cancels only the await, and finally must cancel the job
            // itself.
            val job = scope.async { ready.pipeline.run(frame, buffer, guard, options) }
            inFlight.set(job)
            try {
                // A null result means the timeout expired; it is reported as INTERNAL, not
                // CANCELLED.
                val detections = withTimeoutOrNull(ready.timeoutMs) { job.await() }
                    ?: throw RecognizerException(
                        RecognizerErrorCode.INTERNAL,
                        "Watchdog: analyze дольше ${ready.timeoutMs} мс",
                    )
                RecognitionResult(
                    detections,
                    started.elapsedNow().inWholeMicroseconds / 1000.0, // мкс→мс
                )
            } catch (ce: CancellationException) {
                // close() во время analyze: отдельный код CANCELLED.
                if (state.get() === State.Closed) {
                    throw RecognizerException(RecognizerErrorCode.CANCELLED, "Движок закрыт", cause = ce)
                }
                // The caller's own cancellation passes through unchanged.
                throw ce
            } catch (e: RecognizerException) {
                throw e
            } catch (t: Throwable) {
                // Failures from the pipeline are mapped to OUT_OF_MEMORY or INTERNAL.
                throw t.toRecognizerException()
            } finally {
                job.cancel() // при таймауте/сбое не оставляем фоновой работы
                // The slot is cleared only if it still holds this job.
                inFlight.compareAndSet(job, null)
                // NonCancellable lets the guard close even when the calling coroutine is already
                // cancelled.
                withContext(NonCancellable) { guard.close() }
            }
        }
    }

    /**
     * Created and Closed give different codes, so callers can tell "not yet" from "no longer".
     */
    private fun requireReady(): State.Ready = when (val s = state.get()) {
        is State.Ready -> s
        State.Created -> throw RecognizerException(RecognizerErrorCode.NOT_INITIALIZED, "Вызовите initialize()")
        State.Closed -> throw RecognizerException(RecognizerErrorCode.INVALID_STATE, "Движок закрыт")
    }

    /**
     * Валидация входа — синхронно, до захвата мьютекса анализа. Возвращает типизированный
     * буфер кадра ([ReadableFrameBuffer]) — единственная точка его приведения на тяжёлом пути.
     */
    private fun validate(frame: ImageFrame, options: RecognitionOptions): ReadableFrameBuffer {
        validateOptions(options)
        // Zero or negative sizes are rejected before the buffer is inspected.
        if (frame.width <= 0 || frame.height <= 0) invalid("Пустой кадр")
        if (frame.rotationDegrees !in VALID_ROTATIONS) invalid("rotationDegrees должен быть 0, 90, 180 или 270")
        val r = frame.roi
        if (r != null && !r.isValid) invalid("Некорректная ROI")
        // The only cast to ReadableFrameBuffer; any other buffer type is rejected as unsupported.
        val buffer = frame.buffer as? ReadableFrameBuffer ?: invalid("Буфер кадра не поддерживается этим runtime")
        // Buffer and frame sizes must match exactly; a rotated buffer with width and height
        // swapped is rejected.
        if (buffer.width != frame.width || buffer.height != frame.height) invalid("Размер буфера не совпадает с кадром")
        return buffer
    }

    private fun validateOptions(options: RecognitionOptions) {
        // The list must be non-empty and every length positive, e.g. [4, 0] is rejected.
        if (options.allowedLengths.isEmpty() || options.allowedLengths.any { it <= 0 }) invalid("allowedLengths пуст")
        if (options.alphabet.isEmpty()) invalid("alphabet пуст")
        // Written as a negated range check, so NaN is rejected too, because NaN is never in
        // 0f..1f.
        options.minConfidence?.let { if (!(it in 0f..1f)) invalid("minConfidence вне 0..1") }
    }

    /**
     * Returning Nothing lets the call stand on the right side of the elvis operator in validate.
     */
    private fun invalid(message: String): Nothing =
        throw RecognizerException(RecognizerErrorCode.INVALID_ARGUMENT, message)

    // ---------- close ----------

    override fun close() {
        // getAndSet makes close idempotent and makes a concurrent initialize fail its
        // compare-and-set.
        val previous = state.getAndSet(State.Closed)
        if (previous === State.Closed) return
        // The in-flight job is cancelled first, then the whole scope.
        inFlight.get()?.cancel()
        scope.cancel()
        // Only a Ready state owns sessions here; a Created state means an initialize still running
        // will close its own.
        if (previous is State.Ready) {
            // close не блокирует вызывающего и не ждёт in-flight analyze:
            // сессии закрываются отдельно, на dispatcher.
            CoroutineScope(dispatcher).launch(NonCancellable) { previous.sessions.forEach { it.close() } }
        }
    }

    // ---------- обёртка ошибок ----------

    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        // Used only by initialize to wrap foreign exceptions.
        block()
    } catch (ce: CancellationException) {
        throw ce
    } catch (re: RecognizerException) {
        throw re
    } catch (t: Throwable) {
        throw t.toRecognizerException()
    }

    internal companion object {
        /**
         * Box limit for LOW and OFF profiles.
         */
        private const val LOW_MAX_BOXES = 15
        private const val MID_MAX_BOXES = 30
        /**
         * Allowed frame rotations in degrees.
         */
        val VALID_ROTATIONS = setOf(0, 90, 180, 270)
        const val MODEL_ATTEMPTS = 3

        /** Лимит боксов детектора под профиль производительности. */
        fun maxBoxes(profile: PerformanceProfile): Int = when (profile) {
            // HIGH keeps the postprocessor's own maximum instead of a tighter limit.
            PerformanceProfile.HIGH -> DbPostprocess.MAX_BOXES
            PerformanceProfile.MID -> MID_MAX_BOXES
            // OFF shares the LOW limit because the profile can be OFF before a benchmark exists.
            PerformanceProfile.LOW, PerformanceProfile.OFF -> LOW_MAX_BOXES
        }
    }
}

/**
 * Matching is by simple class name, so any class named OutOfMemoryError is treated as memory
 * exhaustion, not only the JVM's own.
 */
internal fun Throwable.isOutOfMemory(): Boolean =
    this::class.simpleName == "OutOfMemoryError"

/** [OutOfMemoryError] и другие перехваченные исключения → [RecognizerException]. */
internal fun Throwable.toRecognizerException(): RecognizerException =
    if (isOutOfMemory()) RecognizerException(
        RecognizerErrorCode.OUT_OF_MEMORY,
        "Недостаточно памяти", cause = this
    )
    else RecognizerException(
        RecognizerErrorCode.INTERNAL, "${this::class.simpleName}: ${message}", cause = this
    )
