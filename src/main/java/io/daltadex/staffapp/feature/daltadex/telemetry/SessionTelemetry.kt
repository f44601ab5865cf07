package io.daltadex.staffapp.feature.daltadex.telemetry

import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEvent
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Переводит события сессии [SessionEvent] в телеметрию через [TelemetryRecorder].
 * Реализует [SessionEventListener].
 *
 * Инварианты:
 * - один `session_id` = один `SESSION_START → … → SESSION_END`, включая паузы;
 * - ошибки без активной сессии получают `origin = outside_session`;
 * - `model_init` пишется вместе с `session_start`, только когда движок сообщил время инициализации;
 * - `license_expiring` пишется не более одного раза за жизнь экземпляра (`licenseReported`).
 */
internal class SessionTelemetry(
    private val recorder: TelemetryRecorder,
    private val environment: () -> TelemetryEnvironment,
    private val engine: EngineMonitor,
    private val perf: PerfSampler,
    private val onSessionEnded: () -> Unit = {},
) : SessionEventListener {
    // Текущая сессия: создаётся по Started, сбрасывается по Ended.
    @Volatile private var current: Current? = null

    // LICENSE_EXPIRING пишется не более одного раза.
    private var licenseReported = false

    // Последний известный mode — для ошибок вне сессии.
    @Volatile private var lastMode: SearchMode = SearchMode.ORDER

    init {
        // Периодический семпл из PerfSampler пишем в текущую сессию; без сессии ничего не пишем.
        perf.onSample = { stats -> current?.let { c -> record(c, EventType.PERF_SAMPLE) { it.copy(perf = stats) } } }
    }

    /** Точка входа: маршрутизировать событие сессии. */
    override fun onEvent(event: SessionEvent) {
        when (event) {
            is SessionEvent.Started -> start(event)
            else -> {
                // Non-Started events without a session are dropped, including Notice and Failure.
                // Errors outside a session are recorded only through recordError.
                val c = current ?: return // события вне сессии отбрасываются
                if (!lifecycle(c, event)) outcome(c, event)
            }
        }
    }

    /** Переходы жизненного цикла сессии. Возвращает `false`, если [event] к ним не относится. */
    private fun lifecycle(
        c: Current,
        event: SessionEvent,
    ): Boolean {
        when {
            // Keeps the last confirmed confidence per target id. HitConfirmed and Taken must
            // arrive before that target's DetectionRecord to affect it.
            event is SessionEvent.HitConfirmed -> c.confidence[event.target.id] = event.confidence
            event is SessionEvent.Taken -> c.taken += event.target.id
            event is SessionEvent.PauseStarted -> pause(c, event)
            event is SessionEvent.PauseEnded -> {
                perf.reset() // перезапустить семплинг при возобновлении сессии
                record(c, EventType.SESSION_RESUME, event.atMs)
            }
            event is SessionEvent.Ended -> end(c, event)
            else -> return false
        }
        return true
    }

    /** Сигналы исхода сессии. */
    private fun outcome(
        c: Current,
        event: SessionEvent,
    ) {
        when (event) {
            is SessionEvent.DetectionRecord -> detection(c, event)
            is SessionEvent.PartialMatch -> record(c, EventType.PARTIAL_MATCH, event.atMs)
            is SessionEvent.Timeout ->
                record(c, EventType.TIMEOUT, event.atMs) {
                    it.copy(result = EventResult.NOT_FOUND, durationMs = event.atMs)
                }
            is SessionEvent.HitRejected ->
                record(c, EventType.FALSE_POSITIVE_REPORTED, event.atMs) {
                    it.copy(targetCode = event.target.code, result = EventResult.FALSE_POSITIVE)
                }
            is SessionEvent.Notice -> error(c, event.error, event.atMs)
            is SessionEvent.Failure -> error(c, event.error, event.atMs)
            else -> Unit
        }
    }

    /**
     * Ошибка, возможно вне активной сессии: без сессии пишется с последним известным режимом
     * и origin `outside_session`.
     */
    fun recordError(error: DaltadexError) {
        // A throwaway Current with a fresh id is never stored in current, so each error outside a
        // session gets its own session_id.
        val c = current ?: Current(recorder.newId(), lastMode, ORIGIN_OUTSIDE_SESSION)
        error(c, error, atMs = null)
    }

    private fun start(event: SessionEvent.Started) {
        val c = Current(recorder.newId(), event.mode, event.origin)
        current = c
        lastMode = event.mode
        // perf is reset before SESSION_START is recorded, so the first sample covers only this
        // session.
        perf.reset() // свежее окно perf на сессию
        record(c, EventType.SESSION_START, event.atMs) { it.copy(targetsTotal = event.total) }
        val initMs = engine.lastInitMs
        if (initMs != null) {
            record(c, EventType.MODEL_INIT, event.atMs) { it.copy(durationMs = initMs) }
        }
        // The flag is set before recording, so at most one LICENSE_EXPIRING is written per
        // instance, even across sessions.
        if (!licenseReported && engine.licenseStatus == LicenseStatus.EXPIRING_SOON) {
            licenseReported = true
            record(c, EventType.LICENSE_EXPIRING, event.atMs)
        }
    }

    /**
     * Одна запись [EventType.DETECTION] на цель: код, исход, confidence, число попаданий
     * и first/last seen.
     */
    private fun detection(
        c: Current,
        ev: SessionEvent.DetectionRecord,
    ) {
        val id = ev.target.id
        record(c, EventType.DETECTION, ev.atMs) {
            it.copy(
                targetCode = ev.target.code,
                result = if (id in c.taken) EventResult.TAKEN else EventResult.FOUND,
                confidence = c.confidence[id]?.toDouble(),
                hits = ev.hits,
                firstSeenMs = ev.firstSeenMs,
                lastSeenMs = ev.lastSeenMs,
            )
        }
    }

    private fun pause(
        c: Current,
        ev: SessionEvent.PauseStarted,
    ) {
        // Сбросить окно perf перед уходом в паузу.
        perf.flush()?.let { stats -> record(c, EventType.PERF_SAMPLE, ev.atMs) { it.copy(perf = stats) } }
        record(c, EventType.SESSION_PAUSE, ev.atMs) { it.copy(pauseReason = ev.reason.name) }
    }

    private fun error(
        c: Current,
        error: DaltadexError,
        atMs: Long?,
    ) {
        // LowBattery and DeviceDegraded are matched by equality and logged as DEGRADED_MODE. Every
        // other error is logged as ERROR, and all of them carry error.code.
        val type = if (error == DaltadexError.LowBattery || error == DaltadexError.DeviceDegraded) EventType.DEGRADED_MODE else EventType.ERROR
        record(c, type, atMs) { it.copy(errorCode = error.code) }
    }

    private fun end(
        c: Current,
        ev: SessionEvent.Ended,
    ) {
        // Эмитировать финальное perf-событие перед SESSION_END.
        perf.flush()?.let { stats -> record(c, EventType.PERF_SAMPLE, ev.atMs) { it.copy(perf = stats) } }
        record(c, EventType.SESSION_END, ev.atMs) {
            it.copy(
                targetsTotal = ev.total,
                targetsFound = ev.foundCount,
                result = sessionResult(ev),
                durationMs = ev.atMs,
                finishReason = ev.reason.name,
            )
        }
        // Clearing current before the callback means any later perf sample or event is dropped
        // until the next Started. onSessionEnded therefore runs only after SESSION_END has been
        // recorded.
        current = null
        onSessionEnded()
    }

    /** Собрать базовое событие сессии, дополнить через [fill] и записать. */
    private fun record(
        c: Current,
        type: EventType,
        atMs: Long? = null,
        fill: (TelemetryEvent) -> TelemetryEvent = { it },
    ) {
        // Environment and engine info are read anew on every event, so a change shows up from the
        // next event on.
        val env = environment()
        val info = engine.info
        val base =
            TelemetryEvent(
                eventId = recorder.newId(),
                sessionId = c.id,
                type = type,
                timestamp = recorder.timestamp(),
                monotonicMs = atMs,
                storeId = env.storeId,
                employeeId = env.employeeId,
                mode = c.mode.name,
                origin = c.origin,
                deviceClass = env.deviceClass,
                accelerator = info.accelerator,
                appVersion = env.appVersion,
                sdkVersion = info.sdkVersion,
                modelVersion = info.modelVersion,
                deviceModel = env.deviceModel,
                osVersion = env.osVersion,
            )
        // fill gets the full base event, so it may override any base field, not just add fields.
        recorder.record(fill(base))
    }

    /** Изменяющееся состояние одной сессии. */
    private class Current(
        val id: String,
        val mode: SearchMode,
        val origin: String,
    ) {
        val confidence = HashMap<String, Float>()
        val taken = HashSet<String>()
    }

    companion object {
        /** origin для событий, случившихся вне активной сессии. */
        const val ORIGIN_OUTSIDE_SESSION = "outside_session"

        /**
         * Итог сессии: [EventResult.TAKEN], если сессия завершена по [FinishReason.TAKEN];
         * иначе [EventResult.NOT_FOUND] без находок, [EventResult.PARTIAL], если найдено не всё,
         * и [EventResult.FOUND], если найдено всё.
         */
        fun sessionResult(ev: SessionEvent.Ended): EventResult =
            when {
                // TAKEN wins even when foundCount is 0. Otherwise, with total 5, found 0 gives
                // NOT_FOUND, found 3 gives PARTIAL, and found 5 gives FOUND. A foundCount above
                // total also gives FOUND.
                ev.reason == FinishReason.TAKEN -> EventResult.TAKEN
                ev.foundCount == 0 -> EventResult.NOT_FOUND
                ev.foundCount < ev.total -> EventResult.PARTIAL
                else -> EventResult.FOUND
            }
    }
}
