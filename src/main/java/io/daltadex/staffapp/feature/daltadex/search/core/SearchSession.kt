package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.ImageFrame
import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт сессии поиска; состояние публикуется в [state].
 */
interface SearchSession {

    val sessionId: String
    /**
     * StateFlow keeps only the latest value and drops equal consecutive ones, so a slow collector
     * can miss intermediate states.
     */
    val state: StateFlow<SessionState>

    /** Запустить поиск. */
    suspend fun start(request: SearchRequest)

    /** Обработать новый кадр. */
    suspend fun onFrame(frame: ImageFrame)

    /** Заменить набор целей. */
    fun updateTargets(targets: List<SearchTarget>)

    /** Поставить сессию на паузу. */
    fun pause(reason: PauseReason)

    /** Возобновить после паузы. */
    fun resume()

    /** Продолжить после таймаута. */
    fun continueAfterTimeout()

    /** Взять вещь по треку. */
    fun take(trackId: Long)

    /** Отклонить совпадение по треку. */
    fun rejectHit(trackId: Long)

    /** Завершить сессию. */
    fun finish(reason: FinishReason)
}
