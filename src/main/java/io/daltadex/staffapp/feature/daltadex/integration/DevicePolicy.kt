package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Переводит показания сигналов устройства в паузы, предупреждения и экономию.
 *
 * Перегрев - пауза [PauseReason.THERMAL]; нагрев, нехватка памяти и низкий заряд
 * включают экономию в [AnalysisThrottle]; о низком заряде один раз сообщается
 * через [onLowPowerNotice].
 */
class DevicePolicy(
    private val pauses: SystemPauses,
    private val throttle: AnalysisThrottle,
    private val onLowPowerNotice: () -> Unit,
    private val reporter: DaltadexErrorReporter = DaltadexErrorReporter.NONE,
) {
    private var power = PowerState()

    /** Уведомление о низком заряде показывается один раз. */
    private var lowPowerNotified = false

    private var memoryPressure = false

    fun onPower(state: PowerState) {
        val was = power
        power = state

        // Status 3 and above pauses, and status 2 and above turns on economy in updateThrottle.
        val hot = state.thermalStatus >= PowerState.THERMAL_SEVERE
        if (hot) pauses.hold(PauseReason.THERMAL) else pauses.release(PauseReason.THERMAL)

        // Сообщаем лишь о переходе в состояние, а не о каждом показании.
        if (hot && was.thermalStatus < PowerState.THERMAL_SEVERE) reporter.report(DaltadexError.DeviceOverheated)
        if (state.lowPower && !was.lowPower) reporter.report(DaltadexError.LowBattery)

        // Never reset, so the notice is shown once per instance even if low power ends and
        // returns. The LowBattery report above repeats on every transition.
        if (state.lowPower && !lowPowerNotified) {
            lowPowerNotified = true
            onLowPowerNotice()
        }
        updateThrottle()
    }

    fun onLowMemory() {
        // Сообщаем только о первом сигнале нехватки памяти.
        if (!memoryPressure) reporter.report(DaltadexError.LowMemory)
        // Never cleared, so economy stays on for the life of this instance.
        memoryPressure = true
        updateThrottle()
    }

    private fun updateThrottle() {
        // Economy stays on while any one of the three conditions holds.
        throttle.economy = memoryPressure || power.lowPower || power.thermalStatus >= PowerState.THERMAL_MODERATE
    }
}
