package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.Serializable

/**
 * Per-event результат инжеста: `accepted` + `rejected` (с `reason` от сервера). Адаптер мапит это
 * в контрактный [UploadResponse.Accepted]; отказ без `reason` получает [UNKNOWN_REASON].
 */
@Serializable
internal data class BatchResultDto(
    val accepted: List<String> = emptyList(),
    val rejected: List<RejectedDto> = emptyList(),
) {
    /**
     * Duplicate rejected event ids collapse into one map entry, and the last one wins; a null
     * reason becomes UNKNOWN_REASON.
     */
    fun toResponse(): UploadResponse.Accepted = UploadResponse.Accepted(
        accepted = accepted,
        rejected = rejected.associate { it.eventId to (it.reason ?: UNKNOWN_REASON) },
    )

    companion object {
        const val UNKNOWN_REASON = "UNKNOWN"

        // Absent lists decode as empty, and malformed JSON throws.
        fun parse(body: String): UploadResponse.Accepted =
            telemetryJson.decodeFromString(serializer(), body).toResponse()
    }
}
