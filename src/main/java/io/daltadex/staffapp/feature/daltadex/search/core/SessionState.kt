package io.daltadex.staffapp.feature.daltadex.search.core

/** Дискретное состояние сессии поиска. */
sealed interface SessionState {
    /** Сессия инициализируется. */
    data object Initializing : SessionState

    /** Идёт поиск; [found] — найденные позиции; [remainingMs] —
     *  оставшееся время в мс. */
    data class Searching(
        val found: FoundSet,
        val remainingMs: Long,
    ) : SessionState

    /** Пауза; [reason] явно указывает источник. */
    data class Paused(
        val found: FoundSet,
        val reason: PauseReason,
    ) : SessionState

    /** Сценарий завершён по причине [reason]. */
    data class Finished(val reason: FinishReason) : SessionState

    /** [found] — частичный результат.
     *  [timeouts] — число таймаутов. */
    data class NotFound(
        val found: FoundSet,
        val timeouts: Int,
    ) : SessionState

    /** Сессия завершилась ошибкой [error]. */
    data class Failed(val error: DaltadexError) : SessionState

    /**
     * [found] — все успешно найденные позиции ([FoundSet]).
     * [frozen] — признак зафиксированного результата.
     */
    data class Found(
        val found: FoundSet,
        val frozen: Boolean,
    ) : SessionState
}
