/*
 * Hosts a camera-driven search screen. It reads launch parameters from the intent, holds a
 * refcounted session from the integration, and feeds CameraX frames through a frame pipeline into
 * a view model whose state drives a Compose screen. Each delivered frame first confirms camera
 * liveness to the conditions observer, then passes a throttle that may drop it; only admitted
 * frames reach the view model, and their processing time goes back into the throttle. Lifecycle
 * callbacks start and stop the camera and report foreground, background, focus and memory pressure
 * to the conditions observer. The outcome returns to the caller as a bundle, and the activity then
 * finishes.
 */
package io.daltadex.staffapp.feature.daltadex.integration.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings

import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.daltadex.sdk.litert.toImageFrame
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.staffapp.feature.daltadex.camera.CameraClient
import io.daltadex.staffapp.feature.daltadex.camera.FramePipeline
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.camera.android.CameraXFrameSource
import io.daltadex.staffapp.feature.daltadex.integration.OutcomeNavigator
import io.daltadex.staffapp.feature.daltadex.integration.PauseControl
import io.daltadex.staffapp.feature.daltadex.integration.SearchLaunch
import io.daltadex.staffapp.feature.daltadex.integration.SearchOutcome
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.TargetUpdates
import io.daltadex.staffapp.feature.daltadex.search.core.DefaultSearchSession
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.ui.CameraPort
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchPhase
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchPorts
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchViewModel
import io.daltadex.staffapp.feature.daltadex.search.ui.UiAction
import io.daltadex.staffapp.feature.daltadex.search.ui.android.AndroidHaptics
import io.daltadex.staffapp.feature.daltadex.search.ui.android.AndroidSound
import io.daltadex.staffapp.feature.daltadex.search.ui.android.CameraXLumaSampler
import io.daltadex.staffapp.feature.daltadex.search.ui.android.CameraXPreview
import io.daltadex.staffapp.feature.daltadex.search.ui.android.SharedPrefsOnboardingStore
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexSearchScreen

import kotlinx.coroutines.launch

/**
 * Экран поиска как Activity хоста. Владеет Android-ресурсами
 * (CameraX-источник, Lifecycle, permission/window-хуки) и вызывает фабрики
 * [DaltadexIntegration]; реакция на условия (сеть, паузы, ошибки камеры) живёт в
 * [SearchConditions].
 */
class DaltadexSearchActivity : ComponentActivity() {

    private lateinit var launch: SearchLaunch
    private lateinit var pipeline: FramePipeline
    private lateinit var source: CameraXFrameSource
    private lateinit var vm: SearchViewModel
    private lateinit var conditions: SearchConditions
    private lateinit var targetUpdates: TargetUpdates
    /**
     * Set only after retainSession, so onDestroy releases the refcount once and never when
     * onCreate quit early for missing launch parameters.
     */
    private var retained = false
    /**
     * Keeps startCamera and stopCamera from running twice; the pipeline's stop handler also clears
     * it so the camera can be started again later.
     */
    private var cameraRunning = false
    /**
     * Set in onStop and consumed in onStart, giving one target refresh per return from background.
     */
    private var wentToBackground = false

    // @Volatile: читается и пишется из analyze, который вызывает конвейер кадров.
    @Volatile private var profileResolved = false
    /**
     * Remembers an expiry that arrived below STARTED so that onStart can restart the session
     * later.
     */
    private var sessionExpired = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. A denial counts as permanent when the system would no longer show
     * a rationale.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val permanentlyDenied = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        vm.onCameraPermissionResult(granted, permanentlyDenied)
        if (granted) startCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launch = intent.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)?.toSearchLaunch()
        // vm stays uninitialized on this path, which is why the lifecycle callbacks below check
        // ::vm.isInitialized before touching any state.
        if (launch == null) { finish(); return } // нет параметров запуска — закрываемся
        this.launch = launch
        val integration = DaltadexIntegration.current
        integration.warmup.retainSession() // warmup + refcount
        retained = true
        targetUpdates = TargetUpdates(launch, integration.setup.targetRefresh)
        conditions = createConditions(integration)
        val sampler = CameraXLumaSampler()
        pipeline = FramePipeline(
            scope = lifecycleScope,
            onStop = { stop ->
                // Обработка остановки — на главном потоке через lifecycleScope.
                lifecycleScope.launch {
                    // A Requested stop comes from stopCamera, which has already cleared the flag;
                    // busy or failed stops arrive without it, so clearing it here lets startCamera
                    // run again.
                    if (stop != FrameSourceStop.Requested) cameraRunning = false
                    vm.onCameraStopped(stop)
                }
            },
            analyze = { frame -> analyze(frame, integration) },
        )
        // The converter comes from the same sampler instance that the view model later receives as
        // its luma port.
        source = CameraXFrameSource(
            context = this,
            lifecycleOwner = this,
            cameraOwner = integration.setup.cameraOwner,
            convert = sampler.adapt { it.toImageFrame() },
        )
        vm = createViewModel(integration, sampler)
        // Back presses go to the view model instead of the default finish, so it decides whether
        // to leave.
        onBackPressedDispatcher.addCallback(this) { vm.onBack() }
        setContent {
            val state by vm.state.collectAsStateWithLifecycle()
            DaltadexSearchScreen(
                state = state,
                actions = vm, // SearchScreenActions: SearchViewModel реализует напрямую
                preview = { modifier, frozen ->
                    CameraXPreview(source, frozen, modifier)
                },
            )
        }
        // Доступность камеры — в наблюдатель условий.
        lifecycleScope.launch { source.availability.collect(conditions.camera::onAvailability) }
        conditions.start()
        pipeline.start() // ДО старта камеры
        vm.start()
        // If permission is already granted, onStart starts the camera; otherwise the launcher
        // callback starts it on grant.
        if (!hasCameraPermission()) permission.launch(Manifest.permission.CAMERA)
    }

    private fun createConditions(integration: DaltadexIntegration): SearchConditions =
        SearchConditions(
            activity = this,
            control = VmPauseControl(),
            reporter = integration.errors,
            host = ConditionsHost(),
            baseline = integration.deviceProfile(),
            targetFps = integration.targetFps(),
        )

    private fun createViewModel(
        integration: DaltadexIntegration,
        sampler: CameraXLumaSampler,
    ): SearchViewModel {
        val setup = integration.setup
        // Fetched once and combined below with the host's event observer, so each session event
        // reaches both.
        val conditionsListener = integration.gate.sessionListener()
        return SearchViewModel(
            request = launch.request,
            sessionFactory = { listener, observe ->
                DefaultSearchSession(
                    warmup = observe(integration.warmup),
                    scope = lifecycleScope,
                    config = integration.searchConfig(),
                    recognizerConfig = setup.recognizerConfig,
                    listener = listener,
                )
            },
            scope = lifecycleScope,
            ports = SearchPorts(
                navigator = OutcomeNavigator(
                    mode = launch.request.mode,
                    onOutcome = ::deliver,
                    onRequestCameraPermission = {
                        permission.launch(Manifest.permission.CAMERA)
                    },
                    onOpenAppSettings = ::openAppSettings,
                    onSessionExpired = ::onSessionExpired,
                ),
                camera = ActivityCameraPort(),
                haptics = AndroidHaptics(this),
                sound = AndroidSound(this),
                onboarding = SharedPrefsOnboardingStore(this),
                luma = sampler,
            ),
            config = setup.searchUiConfig,
            // События: слушатель гейта + хостовый наблюдатель.
            eventListener = SessionEventListener { event ->
                conditionsListener.onEvent(event)
                integration.events.onEvent(event)
            },
        )
    }

    // MARK: - Камера

    private suspend fun analyze(frame: ImageFrame, integration: DaltadexIntegration) {
        // Подтверждение при любой доставке, даже на бэкоффе.
        conditions.camera.onFrame()
        val throttle = conditions.throttle
        // The engine profile may be missing when frames begin; once warmup exposes it, the
        // throttle baseline is recomputed a single time, guarded by the volatile flag.
        if (!profileResolved && integration.warmup.engineProfile != null) {
            throttle.baseline = integration.deviceProfile()
            profileResolved = true
        }
        // Бэкофф по условиям хоста.
        val startedAt = SystemClock.elapsedRealtime()
        // A rejected frame is dropped: the view model never sees it and no latency is recorded. If
        // the view model starts at 1000 ms and returns at 1040 ms, onFrameProcessed receives 1040
        // and 40.
        if (!throttle.admit(startedAt)) return
        vm.onFrame(frame)
        // Латентность обработки кадра — в троттлинг.
        val finishedAt = SystemClock.elapsedRealtime()
        throttle.onFrameProcessed(finishedAt, finishedAt - startedAt)
    }

    private inner class ConditionsHost : SearchConditions.Host {
        override fun onNetwork(available: Boolean) = vm.setNetworkAvailable(available)
        override fun onLowPowerNotice() = vm.reportNotice(DaltadexError.LowBattery)
        override fun onDegradedNotice() {
            // Unlike the other notices, this one is reported through lifecycleScope rather than
            // directly.
            lifecycleScope.launch { vm.reportNotice(DaltadexError.DeviceDegraded) }
        }
        override fun onCameraBusy() =
            vm.onCameraStopped(FrameSourceStop.CameraBusy(CameraClient.EXTERNAL))
        override fun onCameraFatal() {
            // Stops the camera first so cameraRunning is cleared, then reports failure with a
            // locally built exception.
            stopCamera()
            vm.onCameraStopped(
                FrameSourceStop.Failed(IllegalStateException("CameraX: неустранимая ошибка камеры")),
            )
        }
    }

    private inner class VmPauseControl : PauseControl {
        /**
         * Null whenever the phase is not Paused, which the conditions observer treats as not
         * paused.
         */
        override val currentPause: PauseReason?
            get() = (vm.state.value.phase as? SearchPhase.Paused)?.reason

        override fun pause(reason: PauseReason) = vm.pause(reason)
        override fun resume() = vm.resume()
    }

    /** Порт камеры для VM: фонарик и перезапуск камеры. */
    private inner class ActivityCameraPort : CameraPort {
        override val hasTorch: Boolean get() = source.hasFlashUnit
        override fun setTorch(enabled: Boolean): Boolean = source.enableTorch(enabled)

        override fun restart() {
            stopCamera()
            // Restarts only when at least STARTED; otherwise onStart starts the camera.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startCamera()
        }
    }

    // MARK: - Жизненный цикл

    override fun onStart() {
        super.onStart()
        // Skips everything when onCreate finished early without initializing state.
        if (!::vm.isInitialized) return
        conditions.onForeground()
        if (sessionExpired) restartSession()
        if (hasCameraPermission()) {
            // Permission may have been granted in settings while away, so the grant is re-reported
            // on each start.
            vm.onCameraPermissionResult(true)
            startCamera()
        }
        if (wentToBackground) {
            wentToBackground = false
            lifecycleScope.launch {
                // A null result from check means no new targets and leaves the view model
                // untouched.
                targetUpdates.check()?.let(vm::updateTargets)
            }
        }
    }

    override fun onStop() {
        // When finishing, teardown is left to onDestroy, and no background refresh is scheduled.
        if (::vm.isInitialized && !isFinishing) {
            stopCamera()
            conditions.onBackground()
            wentToBackground = true
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes before STARTED are ignored, so the conditions observer hears only about a
        // visible window.
        if (::vm.isInitialized && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            conditions.onWindowFocus(hasFocus)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (::vm.isInitialized) conditions.onTrimMemory(level)
    }

    override fun onDestroy() {
        // The conditions observer is stopped first, then the camera, pipeline and source, in that
        // order.
        if (::vm.isInitialized) {
            conditions.stop()
            stopCamera()
            pipeline.stop()
            source.close()
        }
        // Balances retainSession from onCreate and runs even when the rest of onCreate never ran.
        if (retained) DaltadexIntegration.current.warmup.releaseSession()
        super.onDestroy()
    }

    // MARK: - Session recovery

    private fun onSessionExpired() {
        sessionExpired = true
        // Below STARTED, only the flag stays set, and onStart performs the restart.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) restartSession()
        // Иначе — на onStart.
    }

    private fun restartSession() {
        sessionExpired = false
        // Retry перезапускает сессию; условия сбрасываются через onSessionRestarted.
        vm.onAction(UiAction.RETRY)
        conditions.pauses.onSessionRestarted()
    }

    // MARK: - Камера: старт и остановка

    private fun startCamera() {
        // Permission is checked again because the call also comes from onStart, the launcher
        // callback and restart.
        if (cameraRunning || !hasCameraPermission()) return
        cameraRunning = true
        conditions.camera.onCameraStarting()
        source.start(pipeline)
    }

    private fun stopCamera() {
        if (!cameraRunning) return
        cameraRunning = false
        source.stop()
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun openAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
        )
    }

    private fun deliver(outcome: SearchOutcome) {
        // The original launch goes back together with the outcome, so the caller can match the
        // result to its request.
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(DaltadexSearchContract.EXTRA_RESULT, SearchResult(launch, outcome).toBundle()),
        )
        finish()
    }
}
