package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.SearchConfig
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Конфигурация устройства, присланная сервером. Мы парсим JSON и переносим поля в [SearchConfig] для [DeviceProfile],
 * объявленного строкой [deviceClass].
 *
 * Неописанные поля игнорируются ([Json.ignoreUnknownKeys]), отсутствующие поля берутся по умолчанию.
 */
@Serializable
data class DeviceConfig(
    /** Общий выключатель. */
    val enabled: Boolean = true,

    // По умолчанию все режимы включены; явное `false` для конкретного режима его выключает.
    val modes: Map<String, Boolean> = SearchMode.entries.associateWith { true }.mapKeys { it.key.name },

    /**
     * Класс устройства, подобранный сервером (имя одного из [DeviceProfile]). `null` — сервер не прислал класс.
     * Применяется поверх [SearchConfig.deviceProfile].
     */
    @SerialName("device_class") val deviceClass: String? = null,

    /** Таймаут поиска, мс. */
    @SerialName("timeout_ms") val timeoutMs: Long = 10_000L,

    /** Максимальное число одновременно подсвечиваемых номеров. */
    @SerialName("max_highlights") val maxHighlights: Int = 10,

    /** Сколько миллисекунд паузы достаточно, чтобы завершить поиск. */
    @SerialName("pause_finish_ms") val pauseFinishMs: Long = 60_000L,

    /** Параметры подтверждения «M из N». */
    val confirm: Confirm = Confirm(),

    /** Подсказки производительности. Пока не применяются к [SearchConfig]. */
    val performance: Performance = Performance(),

    /** Сборки моделей, которые сервер отдал этому устройству. */
    val model: ModelAssignment = ModelAssignment(),

    /** Как устройство шлёт телеметрию обратно на сервер. */
    val telemetry: Telemetry = Telemetry(),

    /** Дефолтное состояние переключателя "Звук" в UI. */
    @SerialName("sound_enabled_default") val soundEnabledDefault: Boolean = false,

    /**
     * Время жизни кэша конфига на клиенте, секунды. Если сервер не прислал значение — [DEFAULT_TTL_SEC] (50 мин).
     */
    @SerialName("ttl_sec") val ttlSec: Long = DEFAULT_TTL_SEC,
) {
    /** Режимы поиска, которые не выключены явно в [modes]. */
    fun enabledModes(): Set<SearchMode> = SearchMode.entries
        .filter { modes[it.name] != false }
        .toSet()

    /** Профиль, подобранный сервером для этого устройства ([deviceClass]), либо `null`, если не указан/неизвестен. */
    fun configuredProfile(): DeviceProfile? = deviceClass?.let { cls -> DeviceProfile.entries.firstOrNull { it.name == cls } }

    /**
     * Применяет поверх [base] то, что приходит с сервера: таймаут, подтверждение M из N, минимальную уверенность,
     * число подсветок и финал по паузе. Профиль берётся из [configuredProfile], когда сервер объявил класс устройства.
     * Некорректная пара hits/window оставляет значения из [base].
     */
    fun toSearchConfig(base: SearchConfig = SearchConfig()): SearchConfig {
        // Only an exact, case-sensitive match on a DeviceProfile name overrides base. An absent or
        // unknown class keeps base.deviceProfile.
        val tuningProfile = configuredProfile() ?: base.deviceProfile
        // A valid pair needs 1 <= hits <= window: 3 of 5 passes, while 0 of 5, 6 of 5 or any hits
        // with window 0 fail. Both values then come from base together, so a server value is never
        // paired with a base value.
        val confirmValid = confirm.hits in 1..confirm.window
        // Any exception thrown while building the copy returns base unchanged, so no server value
        // is applied partially.
        return runCatching {
            base.copy(
                timeoutMs = timeoutMs,
                confirmHits = if (confirmValid) confirm.hits else base.confirmHits,
                confirmWindow = if (confirmValid) confirm.window else base.confirmWindow,
                minConfidence = confirm.minConfidence,
                maxHighlights = maxHighlights,
                pauseLimitMs = pauseFinishMs,
                deviceProfile = tuningProfile,
            )
        }.getOrDefault(base)
    }

    // Defaults mean 3 hits within a window of 5. minConfidence is passed to SearchConfig without
    // any range check here.
    @Serializable
    data class Confirm(
        val hits: Int = 3,
        val window: Int = 5,
        @SerialName("min_confidence") val minConfidence: Float = 0.80f,
    )

    /** Параметры производительности от сервера. */
    @Serializable
    data class Performance(
        @SerialName("target_fps") val targetFps: Int? = null,
        @SerialName("detector_input") val detectorInput: String? = null,
        @SerialName("allow_accelerators") val allowAccelerators: List<String>? = null,
    )

    /** Параметры сбора и отправки телеметрии. */
    @Serializable
    data class Telemetry(
        @SerialName("perf_sample_sec") val perfSampleSec: Int = 30,
        @SerialName("upload_interval_min") val uploadIntervalMin: Int = 15,
    )

    companion object {
        /** TTL по умолчанию (50 минут), если сервер не сообщил `ttl_sec`. */
        const val DEFAULT_TTL_SEC: Long = 3000L

        // • ignoreUnknownKeys / coerceInputValues — не падаем на лишних ключах и неподходящих значениях.
        // • explicitNulls = false — отсутствующее и явно отправленное `null` для опциональных полей равнозначны.
        internal val JSON = Json {
            ignoreUnknownKeys = true
            // With this, a null for a non-nullable field or an unknown enum value falls back to
            // the property default instead of failing the parse.
            coerceInputValues = true
            // This also affects encoding: null properties are omitted from the output rather than
            // written as null.
            explicitNulls = false
        }

        /** Парсит ответ сервера, либо `null`, если тело не разбирается. */
        fun parse(body: String): DeviceConfig? =
            runCatching { JSON.decodeFromString(serializer(), body) }.getOrNull()
    }
}
