/*
 * Power snapshot whose defaults mean no thermal status, a full battery, not charging and no power
 * save.
 */
package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Снимок состояния питания.
 */
data class PowerState(
    val thermalStatus: Int = THERMAL_NONE,
    val batteryPercent: Int = FULL_BATTERY,
    val charging: Boolean = false,
    val powerSave: Boolean = false,
) {
    /**
     * Низкий заряд без подзарядки / энергосбережение.
     */
    val lowPower: Boolean
        get() = powerSave || (batteryPercent < LOW_BATTERY_PERCENT && !charging)

    companion object {
        // The threshold is strict: 9 percent while unplugged counts as low power, 10 does not.
        // Charging exempts only the battery condition.
        const val LOW_BATTERY_PERCENT = 10
        const val FULL_BATTERY = 100
        const val THERMAL_NONE = 0
        const val THERMAL_MODERATE = 2
        const val THERMAL_SEVERE = 3
    }
}
