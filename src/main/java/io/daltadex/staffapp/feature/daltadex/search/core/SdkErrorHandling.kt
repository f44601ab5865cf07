package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Реакция на SDK-ошибку. [RecognizerErrorMapper.handling] возвращает её по коду SDK-сбоя.
 */
enum class SdkErrorHandling {
    /** Переинициализировать движок — один раз (NOT_INITIALIZED). */
    REINITIALIZE_ONCE,

    /** Пересоздать экземпляр SDK — один раз (INVALID_STATE). */
    RECREATE_ONCE,

    /** Закрыть активную сессию (INVALID_ARGUMENT / MODEL_LOAD_FAILED / LICENSE_INVALID / INTERNAL). */
    CLOSE_SESSION,

    /** Скрыть фичу на устройстве (UNSUPPORTED_DEVICE). */
    HIDE_FEATURE,

    /** Режим деградации (OUT_OF_MEMORY). */
    DEGRADE,

    /** Отмена — ничего не делать (CANCELLED). */
    IGNORE,
}
