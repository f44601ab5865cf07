package io.daltadex.staffapp.feature.daltadex.telemetry

/**
 * Дешёвые снимки состояния устройства для снапшота здоровья. Все поля nullable: платформа/сборка
 * без `thermal`/`battery` просто возвращает null.
 */
interface DeviceProbe {
    fun memoryMb(): Double? = null
    fun thermal(): String? = null
    fun batteryPercent(): Double? = null

    companion object {
        /**
         * Every reading here is null; use it when the device offers no readings.
         */
        val NONE = object : DeviceProbe {}
    }
}
