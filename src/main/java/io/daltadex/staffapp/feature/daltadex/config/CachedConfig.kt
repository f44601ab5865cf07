package io.daltadex.staffapp.feature.daltadex.config

/**
 * Последний принятый ответ конфигурации: тело, ETag и метаданные свежести.
 *
 * Хранится целиком, чтобы при `304` переиспользовать последнюю известную
 * конфигурацию и при рестарте приложения работать от кеша до первой
 * удачной загрузки. [queryKey] привязывает кеш к запросу (ключ
 * `DeviceQuery.cacheKey`): кеш от другого магазина/устройства
 * игнорируется и вытесняется полным ответом.
 */
data class CachedConfig(
    val queryKey: String,
    val body: String,
    val etag: String?,
    val fetchedAtMs: Long,
    val ttlSec: Long,
)
