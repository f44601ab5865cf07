/*
 * Drives a search screen by creating a search session through a factory, feeding it camera frames,
 * and merging the session's state flow with its own local flags (errors, notices, quality hints,
 * onboarding page, torch, selection) into one immutable screen model, whose rendered form is
 * exposed as `state`. Session events are tagged with a generation number and pass through an
 * unbounded channel to a single draining coroutine, which drops any event from a session that
 * retry has replaced. Timers for slow init, the frame watchdog, the camera-lost banner and notices
 * run as jobs in the supplied scope and are cancelled on retry, on a local failure or when the
 * session finishes. `start` must come first, and an unfinished onboarding holds back session
 * creation until `completeOnboarding`.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.MonotonicClock
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest
import io.daltadex.staffapp.feature.daltadex.search.core.SearchSession
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEvent
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * UI-оркестратор: владеет [SearchSession], переводит `SessionState`
 * + свои локальные флаги (overlay цели, error-локальный, notice, hint, onboarding)
 * в иммутабельный [ScreenModel], который рендерится через [SearchUiRenderer].
 *
 * Платформенные side-effects (sound, haptics, камера, навигация) — через [SearchPorts].
 */
public class SearchViewModel internal constructor(
    private val request: SearchRequest,
    private val sessionFactory: SearchSessionFactory,
    private val scope: CoroutineScope,
    private val ports: SearchPorts,
    private val config: SearchUiConfig = SearchUiConfig(),
    private val clock: MonotonicClock = MonotonicClock.system(),
    private val eventListener: SessionEventListener = SessionEventListener { },
) : SearchScreenActions {

    // Every mutation goes through `update`, which retries a compare-and-set, so writes from the
    // frame path and from UI callbacks do not overwrite each other.
    private val model = MutableStateFlow(
        ScreenModel(mode = request.mode, targets = request.targets),
    )
    private val renderer = SearchUiRenderer(config)

    // Collection starts eagerly and is seeded with a render of the initial model, so `state.value`
    // is usable before anyone collects; readers such as `onTap` and `onAction` see the last
    // rendered model, not necessarily the latest one.
    public val state: StateFlow<SearchUiState> = model
        .map { renderer.render(it) }
        .stateIn(scope, SharingStarted.Eagerly, renderer.render(model.value))

    private val feedback = FeedbackController(ports.haptics, ports.sound, config)
    private val advisor = QualityAdvisor(config.quality)

    // Поколение сессии: события прежней (до retry) сессии игнорируются.
    @Volatile
    private var generation: Int = 0
    // Volatile so that the frame path and the watchdog read the session most recently installed by
    // `startSession` or cleared by `retry`.
    @Volatile
    private var session: SearchSession? = null
    // Its children include the session state collector, so cancelling it on retry also stops state
    // delivery from the old session.
    private var sessionJob: Job? = null
    // Holds the slow-init timer and the frame watchdog; it is cancelled by `failLocal`, `retry`
    // and a Finished state.
    private var timersJob: Job? = null
    private var cameraLostJob: Job? = null
    private var noticeJob: Job? = null
    // Makes `start` run only once per view model.
    private var started = false
    // Set by `openHelp` only when help actually paused an active search, so closing help never
    // lifts a pause it did not cause.
    private var resumeAfterHelp = false
    // Reset per session and read by the watchdog; one frame is enough to stop it.
    @Volatile
    private var framesSeen = false
    // Counts camera restarts for busy or preempted stops; only `retry` resets it, not
    // `startSession`.
    private var busyRetries = 0
    // Ensures the navigator gets at most one exit call per session.
    private var exitNotified = false
    private var regularSearchRequested = false
    @Volatile
    private var lastBlocks: DetectedBlocks = DetectedBlocks.EMPTY
    // Unlimited capacity means `trySend` from the session listener does not fail for lack of room,
    // whatever thread calls it.
    private val events: Channel<Pair<Int, SessionEvent>> = Channel(Channel.UNLIMITED)

    init {
        scope.launch {
            // The generation is compared at handling time, so events queued before a retry are
            // discarded even if they were sent earlier.
            for ((gen, event) in events) if (gen == generation) handleEvent(event)
        }
    }

    // region lifecycle

    /** Экран появился: онбординг, если он не пройден, иначе старт сессии. */
    public fun start() {
        if (started) return
        started = true
        // Reads torch availability early; `onFrame` reads it again once frames prove the camera is
        // bound.
        refreshTorch()
        // Onboarding shows from page 0 and the session is started later by `completeOnboarding`.
        if (!ports.onboarding.isCompleted) {
            model.update { it.copy(onboardingPage = 0) }
        } else {
            startSession()
        }
    }

    /** Кадр с камеры: в сессию, затем подсказка качества от [advisor]. */
    public suspend fun onFrame(frame: ImageFrame) {
        // A frame shows the camera is bound: only now can its flash unit be read.
        if (!framesSeen) refreshTorch()
        framesSeen = true
        val geometry = FrameGeometry(frame.orientedWidth, frame.orientedHeight, frame.mirrored)
        // Geometry is written only when it differs, which avoids needless model updates for every
        // frame.
        if (model.value.frame != geometry) model.update { it.copy(frame = geometry) }
        // No session exists during first-run onboarding, so frames then only update geometry and
        // torch.
        val current = session ?: return
        val searching = current.state.value is SessionState.Searching
        // Luma is sampled only while searching and before the frame reaches the session.
        val luma = if (searching) ports.luma.sample(frame) else null
        // observed recognizer дополнительно отдаёт блоки в onBlocks.
        current.onFrame(frame)
        // The state is read again because handling the frame may have moved the session out of
        // Searching.
        val hint = if (current.state.value is SessionState.Searching) {
            // Uses whatever blocks `onBlocks` stored most recently.
            advisor.evaluate(luma, lastBlocks, clock.nowMs())
        } else {
            // Leaving Searching clears the advisor's history, so a later search starts its hints
            // fresh.
            advisor.reset()
            null
        }
        if (model.value.hint != hint) model.update { it.copy(hint = hint) }
    }

    /** Блоки последнего прогона — берёт [advisor] на следующем кадре. */
    public fun onBlocks(blocks: DetectedBlocks) {
        lastBlocks = blocks
    }

    /** Контейнер экрана изменился: референс геометрии overlay. */
    override fun onViewportChanged(width: Float, height: Float, previewMirrored: Boolean) {
        val viewport = ViewportSize(width, height, previewMirrored)
        if (model.value.viewport != viewport) model.update { it.copy(viewport = viewport) }
    }

    // endregion

    // region session commands

    public fun pause(reason: PauseReason) { session?.pause(reason) }

    public fun resume() { session?.resume() }

    /**
     * Обновить цели в идущем поиске: модель экрана получает их сразу,
     * сессия — через [SearchSession.updateTargets].
     */
    public fun updateTargets(targets: List<SearchTarget>) {
        // The model is updated first, so the overlay shows the new targets before the session
        // applies them.
        model.update { it.copy(targets = targets) }
        session?.updateTargets(targets)
    }

    /** Доступность сети от хоста. */
    public fun setNetworkAvailable(available: Boolean) {
        model.update { it.copy(noNetwork = !available) }
    }

    /**
     * Доменная ошибка снаружи (хост): пресентится через [ErrorCatalog]; показываются
     * только ошибки вида NOTICE — временным уведомлением.
     */
    public fun reportNotice(error: DaltadexError) {
        val presentation = ErrorCatalog.present(error, request.mode)
        // Only NOTICE presentations are shown, and one with a null message shows nothing.
        if (presentation.kind == ErrorKind.NOTICE) {
            presentation.message?.let(::showNotice)
        }
    }

    /** Результат OS-диалога разрешения (вызывает платформенный хост). */
    public fun onCameraPermissionResult(granted: Boolean, permanentlyDenied: Boolean = false) {
        val local = model.value.localError
        when {
            // Denial becomes a local error; permanent denial picks the blocked variant, which
            // points the user at settings.
            !granted -> failLocal(
                if (permanentlyDenied) DaltadexError.CameraPermissionBlocked
                else DaltadexError.CameraPermissionDenied,
            )
            // A grant that follows an earlier permission error rebuilds the session through
            // `retry`; any other grant changes nothing.
            local == DaltadexError.CameraPermissionDenied ||
                local == DaltadexError.CameraPermissionBlocked -> retry()
            else -> Unit
        }
    }

    /** Камера остановилась не сама: ждём `cameraRetryIntervalMs` и перезапускаем до `cameraRetryCount` раз. */
    public fun onCameraStopped(stop: FrameSourceStop) {
        when (stop) {
            // Requested and end-of-stream stops are normal and trigger no restart.
            FrameSourceStop.Requested, FrameSourceStop.EndOfStream -> Unit
            is FrameSourceStop.CameraBusy, is FrameSourceStop.Preempted -> {
                // Busy and preempted stops share one counter; with `cameraRetryCount` = 2, the
                // third such stop fails with CameraBusy. The delayed restart job is not tracked,
                // so its error check is the only guard after a failure.
                if (busyRetries < config.cameraRetryCount) {
                    busyRetries++
                    scope.launch {
                        delay(config.cameraRetryIntervalMs)
                        // Не воскрешаем камеру, если во время ожидания появилась локальная ошибка.
                        if (model.value.localError == null) ports.camera.restart()
                    }
                } else {
                    failLocal(DaltadexError.CameraBusy)
                }
            }
            is FrameSourceStop.Failed -> failLocal(DaltadexError.CameraUnavailable)
        }
    }

    /**
     * Камера отобрана системой прямо во время сессии — поиск встаёт на паузу
     * [PauseReason.CAMERA_LOST], плашка появится только если камера не вернулась
     * за `cameraLostRetryMs`. [onCameraAvailable] снимает паузу.
     */
    public fun onCameraInterrupted() {
        // The banner timer is not started here but in `onPauseChanged`, once the session state
        // reports this pause.
        session?.pause(PauseReason.CAMERA_LOST)
    }

    /** Камера снова доступна ([onCameraInterrupted] снят) → авто-resume. */
    public fun onCameraAvailable() {
        // Only a CAMERA_LOST pause is lifted; user and system pauses stay as they are.
        val paused = session?.state?.value as? SessionState.Paused
        if (paused?.reason == PauseReason.CAMERA_LOST) session?.resume()
    }

    override fun toggleTorch() {
        val enable = !model.value.torchOn
        // A failed switch re-reads availability from the camera instead of changing `torchOn`.
        if (ports.camera.setTorch(enable)) {
            model.update { it.copy(torchAvailable = true, torchOn = enable) }
        } else {
            refreshTorch()
        }
    }

    public fun refreshTorch() {
        // Only availability is refreshed; `torchOn` keeps its value.
        model.update { it.copy(torchAvailable = ports.camera.hasTorch) }
    }

    // endregion

    // region user actions

    override fun onAction(action: UiAction) {
        when (action) {
            UiAction.ALLOW_CAMERA -> ports.navigator.requestCameraPermission()
            UiAction.OPEN_SETTINGS -> ports.navigator.openAppSettings()
            UiAction.RETRY -> retry()
            // BACK and FINISH both leave with reason BACK.
            UiAction.BACK, UiAction.FINISH -> exit(FinishReason.BACK)
            UiAction.CONTINUE_SEARCH -> {
                model.update { it.copy(selectedTrackId = null) }
                session?.continueAfterTimeout()
            }
            UiAction.REGULAR_SEARCH -> {
                // `notifyExit` reads this flag and routes the exit to `onRegularSearch` instead of
                // `onFinished`.
                regularSearchRequested = true
                exit(FinishReason.BACK)
            }
            UiAction.DONE, UiAction.TAKE -> {
                // The selection comes from the rendered state, and the session is addressed by
                // track id.
                state.value.selection?.let { session?.take(it.trackId) }
            }
            UiAction.WRONG_OBJECT -> {
                state.value.selection?.let {
                    // The selection is cleared before the hit is rejected, so the rejected box is
                    // not left selected.
                    model.update { m -> m.copy(selectedTrackId = null) }
                    session?.rejectHit(it.trackId)
                }
            }
        }
    }

    override fun onBack() {
        when {
            // Back during onboarding completes it and skips the remaining pages instead of leaving
            // the screen.
            model.value.onboardingPage != null -> completeOnboarding()
            model.value.panelExpanded -> model.update { it.copy(panelExpanded = false) }
            else -> exit(FinishReason.BACK)
        }
    }

    override fun onTap(point: ViewPoint) {
        val frames = state.value.frames
        // The hit test runs against rendered overlay frames with a tap slop; a miss yields null
        // and clears the selection.
        val box = OverlayMapper.hitTest(frames, point, config.tapSlopPx)
        model.update { it.copy(selectedTrackId = box?.trackId) }
    }

    override fun selectTrack(trackId: Long?) {
        model.update { it.copy(selectedTrackId = trackId) }
    }

    override fun togglePause() {
        val current = session?.state?.value ?: return
        when {
            // A user toggle lifts only a user pause; while any other pause is active it does
            // nothing.
            current is SessionState.Paused ->
                if (current.reason == PauseReason.USER) session?.resume() // системную паузу здесь не снимаем
            else -> session?.pause(PauseReason.USER)
        }
    }

    override fun togglePanel() {
        model.update { it.copy(panelExpanded = !it.panelExpanded) }
    }

    override fun showFound() {
        // Nothing happens without a found set; targets hit by several tracks are passed to the
        // navigator once by id.
        val found = foundSet(model.value.session) ?: return
        ports.navigator.onShowFound(found.hits.map { it.target }.distinctBy { it.id })
    }

    override fun openHelp() {
        val s = session?.state?.value
        // Help pauses only an active search or an unfrozen Found state, and records that it did
        // so.
        resumeAfterHelp = s is SessionState.Searching || (s is SessionState.Found && !s.frozen)
        if (resumeAfterHelp) session?.pause(PauseReason.USER)
        model.update { it.copy(onboardingPage = 0) }
    }

    // endregion

    // region onboarding

    override fun onboardingNext() {
        val page = model.value.onboardingPage ?: return
        // With N pages, `onboardingNext` on page N−1 completes onboarding.
        if (page >= OnboardingPage.entries.lastIndex) completeOnboarding()
        else model.update { it.copy(onboardingPage = page + 1) }
    }

    override fun completeOnboarding() {
        // Guards against completing twice, which would mark completion and start a session again.
        if (model.value.onboardingPage == null) return
        ports.onboarding.markCompleted()
        model.update { it.copy(onboardingPage = null) }
        if (session == null) {
            startSession()
        } else if (resumeAfterHelp) {
            resumeAfterHelp = false
            session?.resume()
        }
    }

    // endregion

    // region session wiring

    private fun startSession() {
        // The new generation makes events and states from every earlier listener stale.
        val gen = ++generation
        framesSeen = false
        lastBlocks = DetectedBlocks.EMPTY
        exitNotified = false
        regularSearchRequested = false
        // The listener captures its own generation, so the drain loop can tell its events from
        // those of a replaced session.
        val listener = SessionEventListener { event -> events.trySend(gen to event) }
        // The factory's recognizer holder is wrapped so detected blocks reach `onBlocks`.
        val created = sessionFactory.create(listener) { holder ->
            ObservedRecognizerHolder(holder, ::onBlocks)
        }.also { session = it }

        sessionJob = scope.launch {
            launch { created.state.collect { onSessionState(gen, it) } }
            created.start(request)
        }
        timersJob = scope.launch {
            launch {
                // Nothing here clears the slow-init flag; only the model rebuild in `retry` resets
                // it.
                delay(config.slowInitMs)
                model.update { it.copy(slowInit = true) }
            }
            watchFrames(created)
        }
    }

    /** Watchdog кадров: 1-й таймаут — рестарт камеры, 2-й — финальный no-frames error. */
    private suspend fun watchFrames(watched: SearchSession) {
        // With `noFramesMs` = 5000 and no frames, the camera restarts at 5 s and CameraNoFrames is
        // raised at 10 s, after which the watchdog ends. It stops earlier if frames arrive, if the
        // session leaves Initializing or Searching, or if it is replaced.
        var attempt = 0
        while (true) {
            delay(config.noFramesMs)
            val alive = watched.state.value is SessionState.Initializing ||
                watched.state.value is SessionState.Searching
            if (framesSeen || !alive || session !== watched) return
            if (attempt == 0) ports.camera.restart() else failLocal(DaltadexError.CameraNoFrames)
            attempt++
            if (attempt >= 2) return
        }
    }

    private fun retry() {
        val old = session
        // The generation is bumped before the old session finishes, so its Finished state and
        // events are ignored and cannot trigger an exit.
        generation++
        sessionJob?.cancel()
        timersJob?.cancel()
        cameraLostJob?.cancel()
        old?.finish(FinishReason.ERROR)
        session = null
        busyRetries = 0
        feedback.reset()
        advisor.reset()
        // Only environment fields survive; errors, notices, hints, selection and timer flags start
        // over.
        model.update {
            ScreenModel(
                mode = it.mode,
                targets = it.targets,
                frame = it.frame,
                viewport = it.viewport,
                noNetwork = it.noNetwork,
                torchAvailable = it.torchAvailable,
                torchOn = it.torchOn,
            )
        }
        // The camera restarts before the new session starts.
        ports.camera.restart()
        startSession()
    }

    private fun failLocal(error: DaltadexError) {
        timersJob?.cancel()
        // The watchdog and slow-init timer are stopped before the error is shown and the session
        // is finished.
        model.update { it.copy(localError = error, selectedTrackId = null, hint = null) }
        // The resulting Finished state does not notify an exit because a local error is set, so
        // the error screen stays.
        session?.finish(FinishReason.ERROR)
    }

    private fun exit(reason: FinishReason) {
        val current = session
        // With no live session the navigator is told directly; otherwise finishing the session
        // leads to `notifyExit` through `onSessionState`.
        if (current == null || current.state.value is SessionState.Finished) {
            notifyExit(reason)
        } else {
            current.finish(reason)
        }
    }

    private fun notifyExit(reason: FinishReason) {
        if (exitNotified) return
        exitNotified = true
        when {
            // «Обычный поиск»: обычный BACK для стейта, отдельная точка выхода для хоста.
            regularSearchRequested -> ports.navigator.onRegularSearch()
            // TAKEN: хост уже оповещён через onTaken — onFinished шлём
            // только для остальных причин.
            reason != FinishReason.TAKEN -> ports.navigator.onFinished(reason)
        }
    }

    // endregion

    // region session events

    private fun onSessionState(gen: Int, next: SessionState) {
        if (gen != generation) return
        // The previous state is read before the update so that transitions can be compared.
        val previous = model.value.session
        model.update { it.copy(session = next) }

        // Paused(CALL) → Searching shows RESUMED, while Paused(CALL) → Paused(USER) or → Finished
        // shows nothing.
        if (previous is SessionState.Paused && previous.reason in SYSTEM_PAUSES &&
            next !is SessionState.Paused && next !is SessionState.Finished
        ) {
            showNotice(text(UiMessage.RESUMED))
        }
        onPauseChanged(previous, next)

        if (next !is SessionState.Searching) advisor.reset()
        if (next is SessionState.Finished) {
            timersJob?.cancel()
            // An exit is reported only when no local error holds the screen.
            if (model.value.localError == null) notifyExit(next.reason)
        }
    }

    private fun onPauseChanged(previous: SessionState?, next: SessionState) {
        // The reason is null when the next state is not a pause.
        val reason = (next as? SessionState.Paused)?.reason
        // Термо-пауза: фонарь выключаем.
        if (reason == PauseReason.THERMAL && model.value.torchOn) {
            ports.camera.setTorch(false)
            model.update { it.copy(torchOn = false) }
        }
        // Таймер плашки «камера отключена»: повторный вход в CAMERA_LOST
        // не перезапускает отсчёт первого входа.
        val wasCameraLost = (previous as? SessionState.Paused)?.reason == PauseReason.CAMERA_LOST
        // The timer starts only when CAMERA_LOST is entered, so Paused(CAMERA_LOST) →
        // Paused(CAMERA_LOST) keeps the original countdown.
        if (reason == PauseReason.CAMERA_LOST && !wasCameraLost) {
            cameraLostJob?.cancel()
            cameraLostJob = scope.launch {
                delay(config.cameraLostRetryMs)
                model.update { it.copy(cameraLostRetry = true) }
            }
        } else if (reason != PauseReason.CAMERA_LOST && wasCameraLost) {
            // Leaving CAMERA_LOST cancels the countdown and hides the banner.
            cameraLostJob?.cancel()
            model.update { it.copy(cameraLostRetry = false) }
        }
    }

    private fun handleEvent(event: SessionEvent) {
        // The external listener sees each event first, then feedback, then this view model's own
        // handling.
        eventListener.onEvent(event)
        feedback.onEvent(event)
        when (event) {
            // Цель взята: сбрасываем выбор, дальше навигирует хост через onTaken.
            is SessionEvent.Taken -> {
                model.update { it.copy(selectedTrackId = null) }
                ports.navigator.onTaken(event.target)
            }
            is SessionEvent.Notice -> reportNotice(event.error)
            else -> Unit
        }
    }

    private fun showNotice(text: UiText) {
        // The previous hide timer is cancelled so that each new notice stays for the full
        // `noticeMs`.
        noticeJob?.cancel()
        model.update { it.copy(notice = text) }
        noticeJob = scope.launch {
            delay(config.noticeMs)
            model.update { it.copy(notice = null) }
        }
    }

    // endregion

    private companion object {
        /**
         * Only leaving these pauses shows the RESUMED notice.
         */
        val SYSTEM_PAUSES = setOf(
            PauseReason.BACKGROUND,
            PauseReason.CALL,
            PauseReason.SCREEN_LOCK,
        )
    }
}
