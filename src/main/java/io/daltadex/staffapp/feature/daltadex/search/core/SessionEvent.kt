package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.RecognizerErrorCode

/**
 * Чистая модель событий сессии — то, что она сообщает наружу.
 *
 * Только простые value-типы.
 *
 * Sealed, а не общий класс с флагами: каждая ветвь несёт только свои поля,
 * и `when` без `else` в потребителе заставляет не забыть обработать новый тип.
 */
sealed interface SessionEvent {
    /** Момент события. */
    val atMs: Long

    /** Сессия стартовала. */
    data class Started(
        override val atMs: Long,
        val mode: SearchMode,
        val origin: String,
        val total: Int,
        /** id невалидных мишеней. */
        val invalidTargetIds: List<String>,
    ) : SessionEvent

    /** Мишень взята. */
    data class Taken(
        override val atMs: Long,
        val trackId: Long,
        val target: SearchTarget,
    ) : SessionEvent

    /** Сессия закрыта по причине [reason]. */
    data class Ended(
        override val atMs: Long,
        val reason: FinishReason,
        val foundCount: Int,
        val total: Int,
        val timeouts: Int,
    ) : SessionEvent

    /** Таймаут; [timeouts] — их число на текущий момент. */
    data class Timeout(
        override val atMs: Long,
        val timeouts: Int,
    ) : SessionEvent

    /** Частичное совпадение: у мишени [targetId] совпало [matchedDigits] цифр. */
    data class PartialMatch(
        override val atMs: Long,
        val targetId: String,
        val matchedDigits: Int,
    ) : SessionEvent

    /**
     * Пауза взведена. Взведение и СНЯТИЕ — различные ветви, а не одна с
     * флагом: каждая несёт только свои поля.
     */
    data class PauseStarted(
        override val atMs: Long,
        val reason: PauseReason,
    ) : SessionEvent

    /** Пауза снята. */
    data class PauseEnded(
        override val atMs: Long,
    ) : SessionEvent

    /** Ошибка; [sdkCode] — код ошибки SDK, если он есть. */
    data class Failure(
        override val atMs: Long,
        val error: DaltadexError,
        val sdkCode: RecognizerErrorCode?,
    ) : SessionEvent

    /** Уведомление об ошибке [error], при необходимости привязанное к мишени [targetId]. */
    data class Notice(
        override val atMs: Long,
        val error: DaltadexError,
        val targetId: String? = null,
    ) : SessionEvent

    /**
     * Итог детекции мишени: когда её увидели впервые ([firstSeenMs]),
     * когда в последний раз ([lastSeenMs]) и сколько было попаданий ([hits]).
     */
    data class DetectionRecord(
        override val atMs: Long,
        val target: SearchTarget,
        val firstSeenMs: Long,
        val lastSeenMs: Long,
        val hits: Int,
    ) : SessionEvent

    /** Попадание по треку [trackId] подтверждено с уверенностью [confidence]. */
    data class HitConfirmed(
        override val atMs: Long,
        val trackId: Long,
        val target: SearchTarget,
        val confidence: Float,
    ) : SessionEvent

    /** Попадание по треку [trackId] отклонено. */
    data class HitRejected(
        override val atMs: Long,
        val trackId: Long,
        val target: SearchTarget,
    ) : SessionEvent
}
