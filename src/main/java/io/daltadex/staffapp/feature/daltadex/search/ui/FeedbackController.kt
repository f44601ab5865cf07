package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.SessionEvent

/**
 * Фидбэк вокруг сессии: тактилка/звук при опознании объекта.
 *
 * Сигнал «найдено» — не по каждому кадру, а один раз на дорожку (trackId)
 * и не больше `places` раз на цель. Ходит только в порты.
 */
class FeedbackController(
    private val haptics: HapticsPort,
    private val sound: SoundPort,
    private val config: SearchUiConfig,
) {
    /* Дорожки, по которым УЖЕ был сигнал — по trackId, чтобы повторное
     * HitConfirmed того же id не заставляло сигнал прозвучать во второй раз. */
    private val signalledTracks = HashSet<Long>()

    /** Сколько сигналов уже выдали по каждой цели —
     *  чтобы places>1 не глушил вторую позицию, но и не звучал бесконечно. */
    private val signalsByTarget = HashMap<String, Int>()

    /**
     * Обрабатывает событие сессии и при новом опознании выдаёт тактилку/звук.
     * У `places=N` первые N распознаваний цели (по разным дорожкам) звучат,
     * последующие уже нет. Возвращает `true`, если сигнал был выдан.
     */
    fun onEvent(event: SessionEvent): Boolean {
        // The trackId is stored before the target limit is checked, so a track that arrives after
        // the limit is used up stays silent even after other tracks end.
        if (event !is SessionEvent.HitConfirmed || !signalledTracks.add(event.trackId)) return false
        val shown = signalsByTarget.getOrElse(event.target.id) { 0 }
        // With places=2, the first two tracks of a target signal and the third does not; places of
        // 0 or less never signals.
        val fresh = shown < event.target.places
        if (fresh) {
            // The counter grows only when a signal is actually given.
            signalsByTarget[event.target.id] = shown + 1
            haptics.vibrate(config.vibrationMs)
            if (config.soundEnabled) sound.playFound()
        }
        return fresh
    }

    /** Забыть все выданные сигналы. */
    fun reset() {
        signalledTracks.clear()
        signalsByTarget.clear()
    }
}
