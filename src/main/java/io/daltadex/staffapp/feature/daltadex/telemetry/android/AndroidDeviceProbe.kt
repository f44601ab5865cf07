package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import io.daltadex.staffapp.feature.daltadex.telemetry.DeviceProbe

/**
 * Production adapter for the Android app host.
 *
 * Thermal and battery readings degrade to `null` when they cannot be read (API-level limits,
 * a missing system service, or an out-of-range value).
 */
class AndroidDeviceProbe(context: Context) : DeviceProbe {

    private val powerManager = context.getSystemService(PowerManager::class.java)
    private val batteryManager = context.getSystemService(BatteryManager::class.java)

    override fun thermal(): String? {
        // currentThermalStatus only exists from API 29 (Q), so older devices always report no
        // thermal state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val manager = powerManager ?: return null
        return try {
            thermalName(manager.currentThermalStatus)
        } catch (e: RuntimeException) {
            null
        }
    }

    override fun memoryMb(): Double? {
        // Debug.getPss() reports kilobytes, so 51200 kB becomes 50.0 MB.
        val pss = Debug.getPss()
        return pss.toDouble() / KB_PER_MB
    }

    override fun batteryPercent(): Double? {
        val manager = batteryManager ?: return null
        // An unsupported property comes back as a sentinel outside 0..100, which is mapped to null
        // rather than reported.
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..FULL_BATTERY }
            ?.toDouble()
    }

    private companion object {
        const val KB_PER_MB = 1024.0
        const val FULL_BATTERY = 100
    }
}

/**
 * Maps the numeric `PowerManager.THERMAL_STATUS_*` codes to stable envelope names. Kept as a
 * top-level function with no Android dependencies.
 */
internal fun thermalName(status: Int): String = when (status) {
    0 -> "NONE"
    1 -> "LIGHT"
    2 -> "MODERATE"
    3 -> "SEVERE"
    4 -> "CRITICAL"
    5 -> "EMERGENCY"
    6 -> "SHUTDOWN"
    else -> "UNKNOWN"
}
