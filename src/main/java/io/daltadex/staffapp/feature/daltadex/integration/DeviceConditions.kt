package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.PerformanceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile

/**
 * Решает, каким [DeviceProfile] пользоваться на этом устройстве.
 *
 * Берётся `max` конфигурированного и измеренного профилей; если нет ни того,
 * ни другого - [DeviceProfile.MID].
 */
fun resolveProfile(
    configured: DeviceProfile?,
    engine: PerformanceProfile?,
): DeviceProfile {
    val measured = when (engine) {
        PerformanceProfile.HIGH -> DeviceProfile.HIGH
        PerformanceProfile.MID -> DeviceProfile.MID
        PerformanceProfile.LOW -> DeviceProfile.LOW
        // Замера нет.
        PerformanceProfile.OFF, null -> null
    }
    // Either profile alone is used as is. With neither, because configured is null and engine is
    // null or OFF, the result is MID.
    return listOfNotNull(configured, measured).maxOrNull() ?: DeviceProfile.MID
}
