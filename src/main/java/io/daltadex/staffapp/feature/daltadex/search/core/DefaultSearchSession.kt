/*
 * Runs one search as a state machine that frames and commands drive under one lock. `start`
 * validates targets, initializes the recognizer and starts the timeout timer. Each frame takes its
 * options under the lock, is recognized outside it, and then passes through `track` and `publish`:
 * tracking turns detections into confirmed tracks, and `publish` rebuilds `found` and chooses the
 * next state. Two coroutines on `scope` re-enter through the lock: the timer calls `onTimeout` and
 * the pause job calls `finish`. Every public method first checks the current state and returns
 * quietly when the call does not fit it.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Сессия поиска: распознаёт кадры через [warmup], сопоставляет детекции с целями запроса,
 * подтверждает их ([ConfirmationWindow]), ведёт треки ([Tracker]), ранжирует найденное
 * ([Prioritizer]) и публикует [SessionState] и [SessionEvent].
 *
 * Время событий — миллисекунды от создания сессии. Кадры разбираются только в поиске
 * ([SessionState.Searching] и незамороженный [SessionState.Found]); таймаут поиска
 * [SearchConfig.timeoutMs] замораживает результат, пауза дольше [SearchConfig.pauseLimitMs]
 * завершает сессию с [FinishReason.PAUSE_TIMEOUT].
 */
class DefaultSearchSession(
    private val warmup: RecognizerHolder,
    private val scope: CoroutineScope,
    private val config: SearchConfig,
    private val recognizerConfig: RecognizerConfig,
    private val listener: SessionEventListener,
    private val clock: MonotonicClock = MonotonicClock.system(),
) : SearchSession {

    override val sessionId: String = newSessionId()

    private val mutableState = MutableStateFlow<SessionState>(SessionState.Initializing)
    override val state: StateFlow<SessionState> = mutableState.asStateFlow()

    // Frames arrive on the analysis dispatcher and commands on Main; every change of the session
    // data below happens under this lock.
    private val lock = Any()
    /**
     * `now()` subtracts this value, so event times start at 0. For example, a clock reading of
     * 5250 against an origin of 5000 gives 250.
     */
    private val originMs = clock.nowMs()
    private val tracker = Tracker(config.iouThreshold, config.reidMs)
    /**
     * The window keeps as many frames as the larger of the two windows, because `rule()` can pick
     * either rule on any frame. For example, windows of 5 and 8 give a window of 8.
     */
    private val window = ConfirmationWindow(config.iouThreshold, maxOf(config.confirmWindow, config.lowConfirmWindow))
    private val prioritizer = Prioritizer(config.maxHighlights)

    private var mode = SearchMode.ORDER
    private var targets: List<SearchTarget> = emptyList()
    private var found = FoundSet.empty(0)
    /**
     * Counts expired timers over the whole session. Timeout, NotFound and Ended report it, and
     * `continueAfterTimeout` never resets it.
     */
    private var timeouts = 0
    /**
     * This is session-relative time at which the current timer fires; `remaining()` derives the
     * time left from it.
     */
    private var deadlineMs = 0L
    /**
     * While this is null there is no frame interval, so `rule()` uses the normal rule for the next
     * frame.
     */
    private var lastFrameMs: Long? = null
    /**
     * `resume` uses `pausedFrom` to choose between a stopped and a live state, and
     * `remainingAtPauseMs` to restart the timer only for the time that was left.
     */
    private var pausedFrom: SessionState? = null
    private var remainingAtPauseMs = 0L
    private var timerJob: Job? = null
    private var pauseJob: Job? = null
    /**
     * Holds target ids that already got a PartialMatch. The set is never cleared, so a target is
     * reported at most once per session, even after `updateTargets`.
     */
    private val partialReported = hashSetOf<String>()

    override suspend fun start(request: SearchRequest) {
        val validated = TargetValidator.validate(request.targets, request.mode)
        synchronized(lock) {
            // A session finished before start stays finished.
            if (mutableState.value != SessionState.Initializing) return
            mode = request.mode
            targets = validated.valid
            found = FoundSet.empty(targets.size)
            emit(SessionEvent.Started(now(), request.mode, request.origin, targets.size, validated.invalid))
        }
        try {
            // Initialization runs outside the lock, so commands are not blocked while the engine
            // loads.
            warmup.current.initialize(recognizerConfig)
        } catch (e: RecognizerException) {
            fail(e)
            return
        }
        synchronized(lock) {
            // A finish or failure during initialization leaves that state in place, and no timer
            // is started.
            if (mutableState.value != SessionState.Initializing) return
            // The timer starts only after initialization, so load time does not count toward the
            // search timeout.
            startTimer(config.timeoutMs)
            mutableState.value = SessionState.Searching(found, config.timeoutMs)
        }
    }

    override suspend fun onFrame(frame: ImageFrame) {
        // Options are a snapshot of the mode and target codes. A target update during analysis
        // affects only the next frame.
        val options = synchronized(lock) {
            if (!isLive()) return
            RecognitionOptions(
                allowedLengths = setOf(TargetValidator.requiredLength(mode)),
                targetHints = targets.mapTo(HashSet()) { it.code },
            )
        }
        // The engine runs outside the lock, so commands from Main never wait for a frame.
        val detections = analyze(frame, options) ?: return
        synchronized(lock) {
            // A pause or finish that came during analysis drops this frame's result.
            if (!isLive()) return
            val nowMs = now()
            track(detections, nowMs)
            publish(nowMs)
        }
    }

    /**
     * This works in every state except Finished, including Initializing and Paused. The tracker,
     * the window and `found` are brought in line with the new valid targets.
     */
    override fun updateTargets(targets: List<SearchTarget>) {
        synchronized(lock) {
            if (mutableState.value is SessionState.Finished) return
            val valid = TargetValidator.validate(targets, mode).valid
            this.targets = valid
            tracker.syncTargets(valid.associateBy { it.id })
            val codes = valid.mapTo(HashSet()) { it.code }
            window.removeIf { code, _ -> code !in codes }
            publish(now())
        }
    }

    override fun pause(reason: PauseReason) {
        synchronized(lock) {
            val current = mutableState.value
            if (current !is SessionState.Searching && current !is SessionState.Found && current !is SessionState.NotFound) {
                return
            }
            val nowMs = now()
            // If pausing from NotFound or a frozen Found, the deadline has already passed, so the
            // saved remaining time is 0.
            pausedFrom = current
            remainingAtPauseMs = remaining(nowMs)
            timerJob?.cancel()
            emit(SessionEvent.PauseStarted(nowMs, reason))
            mutableState.value = SessionState.Paused(found, reason)
            // If `resume` does not cancel this job within `pauseLimitMs`, the session ends with
            // PAUSE_TIMEOUT.
            pauseJob = scope.launch {
                delay(config.pauseLimitMs)
                finish(FinishReason.PAUSE_TIMEOUT)
            }
        }
    }

    override fun resume() {
        synchronized(lock) {
            if (mutableState.value !is SessionState.Paused) return
            pauseJob?.cancel()
            val nowMs = now()
            emit(SessionEvent.PauseEnded(nowMs))
            // The gap of the pause is not a frame interval, so the fps estimate starts over.
            lastFrameMs = null
            val from = pausedFrom
            // A search that had already stopped goes back to a stopped state with no timer.
            // Otherwise the timer restarts with the saved time. For example, a 30000 ms timeout
            // paused at 12000 ms restarts with 18000 ms.
            mutableState.value = if (from is SessionState.NotFound || (from is SessionState.Found && from.frozen)) {
                stopped()
            } else {
                startTimer(remainingAtPauseMs)
                live(nowMs)
            }
        }
    }

    override fun continueAfterTimeout() {
        synchronized(lock) {
            val current = mutableState.value
            if (current !is SessionState.NotFound && !(current is SessionState.Found && current.frozen)) return
            lastFrameMs = null
            // A full new timeout starts, but `timeouts` keeps counting, so the next expiry reports
            // 2.
            startTimer(config.timeoutMs)
            mutableState.value = live(now())
        }
    }

    override fun take(trackId: Long) {
        synchronized(lock) {
            // `hasResult` includes Paused, so a hit can be taken during a pause.
            if (!hasResult()) return
            val track = tracker.tracks.firstOrNull { it.id == trackId && !it.taken } ?: return
            val nowMs = now()
            tracker.markTaken(track.target.id)
            emit(SessionEvent.Taken(nowMs, trackId, track.target))
            publish(nowMs)
            // Outside SECTOR one take is the outcome; SECTOR ends once every target is taken.
            val allTaken = targets.all { t -> tracker.tracks.any { it.target.id == t.id && it.taken } }
            if (mode != SearchMode.SECTOR || allTaken) finishLocked(FinishReason.TAKEN)
        }
    }

    override fun rejectHit(trackId: Long) {
        synchronized(lock) {
            if (!hasResult()) return
            val track = tracker.reject(trackId) ?: return
            val nowMs = now()
            emit(SessionEvent.HitRejected(nowMs, trackId, track.target))
            publish(nowMs)
        }
    }

    override fun finish(reason: FinishReason) = synchronized(lock) { finishLocked(reason) }

    private fun finishLocked(reason: FinishReason) {
        // Finished is terminal, so repeated finishes emit nothing more.
        if (mutableState.value is SessionState.Finished) return
        timerJob?.cancel()
        pauseJob?.cancel()
        val nowMs = now()
        // One record per found target, before Ended.
        tracker.tracks.groupBy { it.target.id }.values.forEach { tracks ->
            emit(
                SessionEvent.DetectionRecord(
                    atMs = nowMs,
                    target = tracks.first().target,
                    firstSeenMs = tracks.minOf { it.firstSeenMs },
                    lastSeenMs = tracks.maxOf { it.lastSeenMs },
                    hits = tracks.sumOf { it.hits },
                ),
            )
        }
        emit(SessionEvent.Ended(nowMs, reason, found.foundCount, targets.size, timeouts))
        mutableState.value = SessionState.Finished(reason)
    }

    /** Распознавание кадра с реакцией на ошибку SDK по [RecognizerErrorMapper.handling]. */
    private suspend fun analyze(frame: ImageFrame, options: RecognitionOptions): List<DigitDetection>? =
        try {
            warmup.current.analyze(frame, options).detections
        } catch (e: RecognizerException) {
            when (RecognizerErrorMapper.handling(e.code)) {
                // Both cases retry the frame once. The first keeps the current recognizer; the
                // second gets a new one from `warmup.recreate()`.
                SdkErrorHandling.REINITIALIZE_ONCE -> retry(frame, options) { warmup.current }
                SdkErrorHandling.RECREATE_ONCE -> retry(frame, options) { warmup.recreate() }
                SdkErrorHandling.CLOSE_SESSION, SdkErrorHandling.HIDE_FEATURE -> null.also { fail(e) }
                // The frame is dropped, but the session keeps going and only a Notice is emitted.
                SdkErrorHandling.DEGRADE -> null.also { notice(DaltadexError.OutOfMemory) }
                SdkErrorHandling.IGNORE -> null
            }
        }

    /** Один повтор кадра на инициализированном движке; повторная ошибка закрывает сессию. */
    private suspend fun retry(
        frame: ImageFrame,
        options: RecognitionOptions,
        engine: () -> VisualDigitRecognizer,
    ): List<DigitDetection>? =
        try {
            // The retry initializes again before analyzing, and any second RecognizerException
            // fails the session.
            val recognizer = engine()
            recognizer.initialize(recognizerConfig)
            recognizer.analyze(frame, options).detections
        } catch (e: RecognizerException) {
            null.also { fail(e) }
        }

    private fun fail(e: RecognizerException) {
        // A cancellation maps to null and is not an error.
        val error = RecognizerErrorMapper.map(e) ?: return
        synchronized(lock) {
            if (mutableState.value is SessionState.Finished) return
            timerJob?.cancel()
            emit(SessionEvent.Failure(now(), error, e.code))
            mutableState.value = SessionState.Failed(error)
        }
    }

    private fun notice(error: DaltadexError) = synchronized(lock) { emit(SessionEvent.Notice(now(), error)) }

    private fun track(detections: List<DigitDetection>, nowMs: Long) {
        // The order matters here. `beginFrame` runs first, detections inside rejected areas are
        // dropped, and only exact matches can become tracks, while the rest are checked for
        // partial matches.
        tracker.beginFrame()
        val (exact, others) = detections
            .filterNot(tracker::isInRejectedArea)
            .partition { d -> targets.any { TargetMatcher.isExact(d.text, it.code) } }
        reportPartials(others, nowMs)
        // Only detections that join no existing track go through the confirmation window, using
        // this frame's rule and `minConfidence`. HitConfirmed is emitted only for admissions
        // marked announced.
        val unmatched = tracker.matchActive(exact, nowMs)
        val confirmed = window.update(unmatched, rule(nowMs), config.minConfidence)
        tracker.admit(
            confirmed = confirmed,
            nowMs = nowMs,
            targetsFor = { code -> targets.filter { it.code == code } },
            requiredObjects = { it.places },
            order = Prioritizer.TARGET_ORDER,
        ).filter { it.announced }.forEach {
            emit(SessionEvent.HitConfirmed(nowMs, it.track.id, it.track.target, it.track.confidence))
        }
    }

    /** Частичное совпадение сообщается один раз на цель. */
    private fun reportPartials(detections: List<DigitDetection>, nowMs: Long) {
        for (detection in detections) {
            for (target in targets) {
                val digits = TargetMatcher.partialDigits(detection.text, target.code)
                // `add` returns false for a target that was already reported, which keeps it to
                // one event per target.
                if (digits > 0 && partialReported.add(target.id)) {
                    emit(SessionEvent.PartialMatch(nowMs, target.id, digits))
                }
            }
        }
    }

    /** Правило подтверждения по текущей частоте кадров. */
    private fun rule(nowMs: Long): ConfirmationRule {
        // `maxOf` keeps two frames within the same millisecond from dividing by zero. For example,
        // frames 250 ms apart give 4 fps; with `lowFpsThreshold` 5, the low rule applies. The
        // method also stores the frame time, so it must run once per frame.
        val fps = lastFrameMs?.let { 1000.0 / maxOf(1L, nowMs - it) }
        lastFrameMs = nowMs
        return if (fps != null && fps < config.lowFpsThreshold) {
            ConfirmationRule(config.lowConfirmHits, config.lowConfirmWindow)
        } else {
            ConfirmationRule(config.confirmHits, config.confirmWindow)
        }
    }

    private fun publish(nowMs: Long) {
        // `hasSimilarCode` is set when two or more targets share the hit's code. A hit stays
        // visible for `holdMs` after it was last seen.
        val codeCounts = targets.groupingBy { it.code }.eachCount()
        val hits = tracker.tracks.map { t ->
            TrackedHit(
                trackId = t.id,
                target = t.target,
                polygon = t.polygon,
                confidence = t.confidence,
                rank = 0,
                visible = nowMs - t.lastSeenMs <= config.holdMs,
                firstSeenMs = t.firstSeenMs,
                lastSeenMs = t.lastSeenMs,
                hits = t.hits,
                hasSimilarCode = (codeCounts[t.target.code] ?: 0) > 1,
                taken = t.taken,
            )
        }
        found = FoundSet(prioritizer.arrange(hits), targets.size)
        // Paused keeps its state but takes the new `found`. Initializing, Failed and Finished are
        // left unchanged.
        mutableState.value = when (val current = mutableState.value) {
            is SessionState.Searching -> live(nowMs)
            is SessionState.Found -> if (current.frozen) stopped() else live(nowMs)
            is SessionState.NotFound -> stopped()
            is SessionState.Paused -> current.copy(found = found)
            else -> current
        }
    }

    private fun startTimer(durationMs: Long) {
        timerJob?.cancel()
        deadlineMs = now() + durationMs
        timerJob = scope.launch {
            delay(durationMs)
            onTimeout()
        }
    }

    private fun onTimeout() {
        synchronized(lock) {
            // Outside the live states, such as during a pause, a timer that fires late has no
            // effect.
            if (!isLive()) return
            // Everything found: nothing left to time out.
            if (targets.isNotEmpty() && found.foundCount == targets.size) return
            timeouts++
            emit(SessionEvent.Timeout(now(), timeouts))
            mutableState.value = stopped()
        }
    }

    /**
     * When there are no hits, the remaining time comes from the deadline; once any hit exists, the
     * state is an unfrozen Found.
     */
    private fun live(nowMs: Long): SessionState =
        if (found.hits.isEmpty()) SessionState.Searching(found, remaining(nowMs)) else SessionState.Found(found, frozen = false)

    /**
     * No hits give NotFound with the timeout count; any hit gives a frozen Found, which `onFrame`
     * ignores.
     */
    private fun stopped(): SessionState =
        if (found.hits.isEmpty()) SessionState.NotFound(found, timeouts) else SessionState.Found(found, frozen = true)

    private fun remaining(nowMs: Long): Long = (deadlineMs - nowMs).coerceAtLeast(0L)

    private fun isLive(): Boolean = mutableState.value.let {
        it is SessionState.Searching || (it is SessionState.Found && !it.frozen)
    }

    /**
     * `take` and `rejectHit` act only in these states, not in Initializing, Failed or Finished.
     */
    private fun hasResult(): Boolean = mutableState.value.let {
        it is SessionState.Searching || it is SessionState.Found || it is SessionState.Paused ||
            it is SessionState.NotFound
    }

    private fun emit(event: SessionEvent) = listener.onEvent(event)

    private fun now(): Long = clock.nowMs() - originMs
}
