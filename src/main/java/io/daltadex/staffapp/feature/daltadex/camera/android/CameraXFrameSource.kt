/*
 * Runs a CameraX preview and YUV image analysis as a frame source. start takes a camera lease from
 * the owner, waits for the process camera provider, and then binds preview and analysis to the
 * lifecycle owner. Each run is a Session object, and callbacks compare the session field against
 * their own session, so late results from an ended run are ignored. Frames arrive on the analysis
 * thread, are wrapped in SourceFrame and are handed to the sink under the session's lock, which
 * finish also takes. Apart from a busy camera at start, every stop goes through finish on the main
 * thread, which tears down the run and reports the reason once.
 */
package io.daltadex.staffapp.feature.daltadex.camera.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Size

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.staffapp.feature.daltadex.camera.CameraAcquireResult
import io.daltadex.staffapp.feature.daltadex.camera.CameraAvailability
import io.daltadex.staffapp.feature.daltadex.camera.CameraClient
import io.daltadex.staffapp.feature.daltadex.camera.CameraLease
import io.daltadex.staffapp.feature.daltadex.camera.CameraOwner
import io.daltadex.staffapp.feature.daltadex.camera.FrameSink
import io.daltadex.staffapp.feature.daltadex.camera.FrameSource
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.camera.SourceFrame

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * CameraX-реализация источника кадров [FrameSource]: превью и анализ кадров с захватом
 * камеры через [CameraOwner].
 *
 * Анализ идёт в отдельном потоке `daltadex-camera-analysis` в режиме `KEEP_ONLY_LATEST`.
 * Каждый кадр закрывается ровно один раз — либо потребителем через [SourceFrame.release],
 * либо самим источником, если доставка уже остановлена. Управление ([start], [stop],
 * [enableTorch]) — только с main-потока.
 */
class CameraXFrameSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraOwner: CameraOwner,
    private val convert: (ImageProxy) -> ImageFrame,
    private val config: CameraXSourceConfig= CameraXSourceConfig(),
    private val client: CameraClient = CameraClient.DALTADEX,
) : FrameSource {

    /**
     * Провайдер поверхности для превью. `null` — превью не выводится.
     */
    var previewSurfaceProvider: Preview.SurfaceProvider? = null
        set(value) {
            // The stored value is picked up by a later bind, and forwarding it to the running
            // session's preview switches the surface without rebinding; with no session there is
            // nothing to update yet.
            field = value
            session?.preview?.setSurfaceProvider(value)
        }

    /**
     * Provider and torch listeners are posted to the main looper so that they touch session only
     * on the main thread, like start, stop and finish.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainExecutor = Executor { runnable -> mainHandler.post(runnable) }
    /**
     * A single thread means deliver calls never overlap; it is shut down only in close, so the
     * source can be started again after stop but not after close.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "daltadex-camera-analysis")
    }

    /**
     * This is set before the torch request completes and is reset to false when the request fails
     * and in finish.
     */
    private val torch = MutableStateFlow(false)

    /** Текущее состояние torch. */
    val torchEnabled: StateFlow<Boolean> = torch.asStateFlow()

    /**
     * finish resets this to OPENING, so observers never keep a stale OPEN after a stop.
     */
    private val mutableAvailability = MutableStateFlow(CameraAvailability.OPENING)
    /** Состояние камеры из `CameraState`. */
    val availability: StateFlow<CameraAvailability> = mutableAvailability.asStateFlow()

    /**
     * This is non-null from a granted lease until finish and is used only on the main thread;
     * reference identity marks which run a callback belongs to.
     */
    private var session: Session? = null


    /**
     * Fields are filled in stages: lease in start, provider, preview and analysis just before
     * binding, camera only if binding succeeds. finish null-checks each one, so it can run at any
     * stage.
     */
    private inner class Session(val sink: FrameSink) {
        var active = true // под синхронизацией delivery
        var provider: ProcessCameraProvider? = null
        var preview: Preview? = null
        var analysis: ImageAnalysis? = null
        var camera: Camera? = null
        var lease: CameraLease? = null

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) finish(this@Session, FrameSourceStop.Requested)
        }

        /**
         * The identity check drops state updates from a camera whose session has already been
         * replaced.
         */
        val stateObserver = Observer<CameraState> { state ->
            if (this@CameraXFrameSource.session === this@Session) {
                mutableAvailability.value = cameraAvailability(state.type, state.error?.code)
            }
        }
    }

    override fun start(sink: FrameSink) {
        checkMainThread()
        check(session == null) { "CameraXFrameSource уже запущен" }
        // The preemption callback captures this session, so a late preemption cannot stop a newer
        // run.
        val current = Session(sink)

        /* Камера захватывается у владельца до bind. */
        when (val acquired = cameraOwner.acquire(client) { by -> onPreempted(current, by) }) {
            is CameraAcquireResult.Busy -> {
                // session stays null, so no lifecycle observer or lease is left to clean up, and
                // the sink is told directly, without finish.
                sink.onStopped(FrameSourceStop.CameraBusy(acquired.holder))
                return
            }
            is CameraAcquireResult.Granted -> current.lease = acquired.lease
        }
        // session is set before the provider request, so a stop during the wait finishes the run
        // and the listener below then skips binding.
        session = current
        lifecycleOwner.lifecycle.addObserver(current.lifecycleObserver)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                if (session !== current) return@addListener
                val provider = try {
                    providerFuture.get()
                } catch (e: ExecutionException) {
                    // The ExecutionException wrapper is dropped in favour of its cause when there
                    // is one.
                    finish(current, FrameSourceStop.Failed(e.cause ?: e))
                    return@addListener
                }
                bind(current, provider)
            },
            mainExecutor,
        )
    }

    override fun stop() {
        checkMainThread()
        // This is a no-op when nothing is running.
        session?.let { finish(it, FrameSourceStop.Requested) }
    }

    /**
     * Есть ли у камеры текущей сессии вспышка; `false`, пока камера не привязана.
     */
    val hasFlashUnit: Boolean
        get() = session?.camera?.cameraInfo?.hasFlashUnit() == true

    /** Включает/выключает вспышку; `false`, если нет камеры или вспышки. */
    fun enableTorch(enabled: Boolean): Boolean {
        checkMainThread()
        val camera = session?.camera
        if (camera == null || !camera.cameraInfo.hasFlashUnit()) return false
        // The state flips optimistically; the listener resets it to false if the future fails.
        torch.value = enabled
        val result = camera.cameraControl.enableTorch(enabled)
        result.addListener(
            {
                /* При отказе вызова torch состояние сбрасывается. */
                if (runCatching { result.get() }.isFailure) torch.value = false
            },
            mainExecutor,
        )
        return true
    }

    fun close() {
        stop()
        analysisExecutor.shutdown()
    }

    private fun analysisResolution(): ResolutionSelector {
        // Cross-multiplication tests for 4:3 without division. For 640x480, 640*3 = 1920 = 480*4,
        // so the 4:3 strategy is used; for 1280x720, 3840 ≠ 2880, so the 16:9 strategy is used, as
        // for any other ratio.
        val isFourByThree =
            config.analysisWidth * ASPECT_4_3_HEIGHT == config.analysisHeight * ASPECT_4_3_WIDTH
        return ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                if (isFourByThree) AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                else AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY,
            )
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(config.analysisWidth, config.analysisHeight),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .build()
    }

    private fun bind(current: Session, provider: ProcessCameraProvider) {
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(analysisResolution())
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .apply { config.targetRotation?.let { setTargetRotation(it) } }
            .build()
        // The analyzer captures this session, so each frame is checked against the active flag of
        // the run that bound it.
        analysis.setAnalyzer(analysisExecutor) { proxy -> deliver(current, proxy) }
        val preview = Preview.Builder()
            .apply { config.targetRotation?.let { setTargetRotation(it) } }
            .build()
            .apply { setSurfaceProvider(previewSurfaceProvider) }
        val selector = when (config.lensFacing) {
            LensFacing.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            LensFacing.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
        }
        // These are stored before bindToLifecycle, so a finish after a throwing bind still unbinds
        // the use cases.
        current.provider = provider
        current.preview = preview
        current.analysis = analysis
        try {
            // Only IllegalStateException and IllegalArgumentException become a Failed stop; other
            // exceptions propagate.
            current.camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            current.camera?.cameraInfo?.cameraState?.observe(lifecycleOwner, current.stateObserver)
        } catch (error: IllegalStateException) {
            finish(current, FrameSourceStop.Failed(error))
        } catch (error: IllegalArgumentException) {
            finish(current, FrameSourceStop.Failed(error))
        }
    }

    /** В analyzer-потоке: оборачивает кадр и передаёт владение потребителю. */
    private fun deliver(current: Session, proxy: ImageProxy) {
        // If conversion fails, no SourceFrame owns the proxy, so it is closed here, and finish is
        // posted because this code runs on the analysis thread.
        val frame = try {
            convert(proxy)
        } catch (e: Exception) {
            // Сбой адаптера: кадр закрывается здесь, источник останавливается с ошибкой.
            proxy.close()
            mainHandler.post { finish(current, FrameSourceStop.Failed(e)) }
            return
        }
        // Владение `proxy` передаётся потребителю через release.
        val source = SourceFrame(frame) { proxy.close() }
        // onFrame runs while holding the session lock, so a concurrent finish on the main thread
        // waits until the sink returns.
        val live = synchronized(current) {
            // Синхронно с main-потоком `finish`.
            if (current.active) current.sink.onFrame(source)
            current.active
        }
        // Кадр без потребителя освобождается здесь.
        if (!live) source.release()
    }

    /** [cameraOwner] передал камеру другому клиенту; остановка выполняется на main-потоке. */
    private fun onPreempted(current: Session, by: CameraClient) {
        // On the main thread finish runs at once; otherwise it is posted, and finish ignores the
        // call if that session has already ended.
        if (isMainThread()) {
            finish(current, FrameSourceStop.Preempted(by))
        } else {
            mainHandler.post { finish(current, FrameSourceStop.Preempted(by)) }
        }
    }

    /** Единственный путь остановки: отвязывает use cases, освобождает lease и уведомляет sink. */
    private fun finish(current: Session, reason: FrameSourceStop) {
        // The identity guard makes finish idempotent: a repeated or stale call returns at once.
        if (session !== current) return
        // Clearing session first makes the queued provider listener and the state observer see a
        // mismatch.
        session = null
        /* active = false под той же синхронизацией, что и доставка onFrame. */
        synchronized(current) { current.active = false }
        current.analysis?.clearAnalyzer()
        current.camera?.cameraInfo?.cameraState?.removeObserver(current.stateObserver)
        mutableAvailability.value = CameraAvailability.OPENING
        val provider = current.provider
        val preview = current.preview
        val analysis = current.analysis
        // Use cases are unbound only if bind got as far as creating them; a run stopped while
        // waiting for the provider has nothing to unbind.
        if (provider != null && preview != null && analysis != null) {
            provider.unbind(preview, analysis)
        }
        current.lease?.release()
        lifecycleOwner.lifecycle.removeObserver(current.lifecycleObserver)
        torch.value = false
        // The sink is notified last, after the camera, the lease and the observers are released.
        current.sink.onStopped(reason)
    }

    private fun checkMainThread() {
        check(isMainThread()) { "CameraXFrameSource управляется только с Main-потока" }
    }

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}

/**
 * Error codes are checked before the state type, so a camera with type OPEN and
 * ERROR_CAMERA_IN_USE maps to IN_USE; with no listed error, only OPEN maps to OPEN and every other
 * type maps to OPENING.
 */
internal fun cameraAvailability(type: CameraState.Type, errorCode: Int?): CameraAvailability = when (errorCode) {
    CameraState.ERROR_CAMERA_IN_USE,
    CameraState.ERROR_MAX_CAMERAS_IN_USE,
    -> CameraAvailability.IN_USE
    CameraState.ERROR_CAMERA_DISABLED,
    CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED,
    CameraState.ERROR_OTHER_RECOVERABLE_ERROR,
    -> CameraAvailability.DISABLED
    CameraState.ERROR_CAMERA_FATAL_ERROR,
    CameraState.ERROR_STREAM_CONFIG,
    -> CameraAvailability.FATAL
    else -> if (type == CameraState.Type.OPEN) CameraAvailability.OPEN
    else CameraAvailability.OPENING
}

/**
 * These are used only in the 4:3 cross-multiplication check in analysisResolution.
 */
private const val ASPECT_4_3_WIDTH = 4
private const val ASPECT_4_3_HEIGHT = 3
