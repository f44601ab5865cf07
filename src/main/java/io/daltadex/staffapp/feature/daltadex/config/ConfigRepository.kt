package io.daltadex.staffapp.feature.daltadex.config

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единый источник конфигурации. Хранит последнюю принятую конфигурацию
 * (значение по умолчанию, пока нет ни кеша, ни ответа сервера), подменяет
 * её только валидным ответом, отдаёт 304 кешем, кеширует принятые ответы.
 * При старте конструктор подхватывает конфигурацию из кеша — офлайн-рестарт
 * работает от кеша, не от значений по умолчанию.
 * [refresh] сначала проверяет свежесть кеша (TTL): свежий → skipped,
 * без запроса; не смог — остаётся прошлое состояние/кеш.
 * [query] читается на каждый refresh, поэтому смена привязки магазина или
 * обновление подставляет актуальные параметры запроса.
 */
class ConfigRepository(
    private val transport: ConfigTransport,
    private val cache: ConfigCache,
    private val query: () -> DeviceQuery,
    private val nowMs: () -> Long,
    defaults: DeviceConfig = DeviceConfig(),
) {
    /**
     * An unparseable cached body also falls back to defaults instead of failing construction.
     */
    private val state = MutableStateFlow(cache.load()?.let { DeviceConfig.parse(it.body) } ?: defaults)
    val config: StateFlow<DeviceConfig> = state.asStateFlow()

    /** Последняя принятая конфигурация — синхронно, для локальной диагностики. */
    fun current(): DeviceConfig = state.value

    /** Нет ли для текущего запроса действующего кеша (нет, другой ключ или истёк TTL). */
    fun isStale(): Boolean = freshCache(query().cacheKey) == null

    suspend fun refresh(force: Boolean = false): RefreshResult {
        val key = query().cacheKey
        // Loaded before the freshness check, so even a forced refresh sends the ETag and can get
        // 304. An entry for another key is dropped and its ETag is not sent.
        val cached = cache.load()?.takeIf { it.queryKey == key }
        if (!force && freshCache(key) != null) return RefreshResult.Skipped
        return when (val response = transport.fetch(query(), cached?.etag)) {
            is ConfigResponse.Fresh -> accept(key, response)
            ConfigResponse.NotModified -> notModified(cached)
            is ConfigResponse.Failed -> RefreshResult.Failed(response.reason)
        }
    }

    private fun accept(
        key: String,
        response: ConfigResponse.Fresh,
    ): RefreshResult {
        // A rejected body is neither cached nor applied; the last accepted config stays.
        val parsed =
            DeviceConfig.parse(response.body)
                ?: return RefreshResult.Failed("Ответ не является конфигурацией")
        cache.save(
            CachedConfig(
                queryKey = key,
                body = response.body,
                etag = response.etag,
                fetchedAtMs = nowMs(),
                ttlSec = parsed.ttlSec,
            ),
        )
        // Taken before the state is replaced; an equal config yields Updated(false).
        val changed = parsed != state.value
        state.value = parsed
        return RefreshResult.Updated(changed)
    }

    private fun notModified(cached: CachedConfig?): RefreshResult {
        // Without a cached entry for this key, a 304 leaves nothing to reuse.
        if (cached == null) return RefreshResult.Failed("304 без кешированной конфигурации")
        // 304: кеш снова свежий с текущего момента, TTL прежний.
        cache.save(cached.copy(fetchedAtMs = nowMs()))
        return RefreshResult.NotModified
    }

    /** Кеш, если он есть, относится к [key] и ещё действителен; иначе null (запрос нужен). */
    private fun freshCache(key: String): CachedConfig? =
        cache.load()?.takeIf { it.queryKey == key && nowMs() < it.fetchedAtMs + it.ttlSec * MS_PER_SEC }

    private companion object {
        /**
         * Example: fetchedAtMs 1_000_000 with ttlSec 300 stays fresh while nowMs() < 1_300_000.
         */
        const val MS_PER_SEC = 1000L
    }
}
