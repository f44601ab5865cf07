/*
 * Merges system pause reasons into a single pause on PauseControl. Hold and release edit a set of
 * reasons, and apply then does one of three things: pauses with the highest-priority held reason,
 * restores a user pause remembered when the first system reason arrived, or resumes. Overlay
 * pauses only after a delay run in the given scope. onSessionRestarted forgets the user pause.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Активные системные паузы поверх [PauseControl] и их приоритет.
 * Активна одна причина — важнейшая; ручная пауза юзера подхватывается,
 * когда системные паузы уходят.
 */
class SystemPauses(
    private val control: PauseControl,
    private val scope: CoroutineScope,
    private val overlayDelayMs: Long = DEFAULT_OVERLAY_DELAY_MS,
) {
    private val held = mutableSetOf<PauseReason>()
    private var overlayJob: Job? = null
    private var userPaused = false

    fun hold(reason: PauseReason) {
        require(reason != PauseReason.USER) { "Пользовательская пауза — через экран поиска" }
        // The user pause is captured only when the first system reason arrives, because after that
        // currentPause holds a system reason.
        if (held.isEmpty()) {
            userPaused = control.currentPause == PauseReason.USER
        }
        if (held.add(reason)) apply()
    }

    fun release(reason: PauseReason) {
        if (held.remove(reason)) apply()
    }

    /** Перекрытие экрана ставит паузу после задержки [overlayDelayMs]; снятие — сразу. */
    fun overlay(shown: Boolean) {
        if (shown) {
            // A pending timer or an overlay already held means nothing new is scheduled, so
            // repeated shown calls don't stack timers.
            if (overlayJob == null && PauseReason.OVERLAY !in held) {
                overlayJob = scope.launch {
                    delay(overlayDelayMs)
                    // Cleared before hold so that a later overlay(true) can schedule again.
                    overlayJob = null
                    hold(PauseReason.OVERLAY)
                }
            }
        } else {
            overlayJob?.cancel()
            overlayJob = null
            release(PauseReason.OVERLAY)
        }
    }

    /** Перезапуск сессии сбрасывает ручную паузу. */
    fun onSessionRestarted() {
        userPaused = false
        apply()
    }

    val active: Set<PauseReason> get() = held.toSet()

    private fun apply() {
        val top = PRIORITY.firstOrNull { it in held }
        when {
            // Skips a repeated pause call when the top reason is already current; for example,
            // holding CALL while THERMAL is held keeps THERMAL.
            top != null -> if (control.currentPause != top) control.pause(top)
            userPaused -> control.pause(PauseReason.USER)
            else -> control.resume()
        }
    }

    companion object {
        const val DEFAULT_OVERLAY_DELAY_MS = 2_000L
        private val PRIORITY = listOf(
            PauseReason.THERMAL,
            PauseReason.CAMERA_LOST,
            PauseReason.SCREEN_LOCK,
            PauseReason.CALL,
            PauseReason.BACKGROUND,
            PauseReason.OVERLAY,
        )
    }
}
