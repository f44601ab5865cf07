package io.daltadex.staffapp.feature.daltadex.config

/** Исход запроса конфигурации. */
sealed interface ConfigResponse {
    /** Полный ответ: тело конфигурации и его ETag, если сервер его прислал. */
    data class Fresh(
        val body: String,
        val etag: String?,
    ) : ConfigResponse

    /** Сервер ответил 304: конфигурация не изменилась с переданного ETag. */
    data object NotModified : ConfigResponse

    /** Запрос не удался; [reason] — описание причины. */
    data class Failed(
        val reason: String,
    ) : ConfigResponse
}
