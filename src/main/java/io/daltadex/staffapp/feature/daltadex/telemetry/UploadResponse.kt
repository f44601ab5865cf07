package io.daltadex.staffapp.feature.daltadex.telemetry

/** Один исход отправки, в терминах очереди, а не HTTP. */
sealed interface UploadResponse {
    /** Id принятых — на подтверждение, отвергнутых — в карантин. */
    data class Accepted(
        val accepted: List<String>,
        /** Что именно отвергнуто и почему — id события → код отказа. */
        val rejected: Map<String, String> = emptyMap(),
    ) : UploadResponse

    /** Слишком часто — с паузой, которую сервер может и не назвать. */
    data class RetryLater(val retryAfterSec: Long? = null) : UploadResponse

    /** Нет авторизации: ждём, а не крутимся здесь. */
    data object Unauthorized : UploadResponse

    /** Пачка не влезла в лимит — дробим. */
    data object TooLarge : UploadResponse

    /**
     * Всё прочее, с HTTP-статусом. Пачку дробим, как и [TooLarge], пока не останется одно
     * событие — его в карантин.
     */
    data class Invalid(val status: Int) : UploadResponse
}
