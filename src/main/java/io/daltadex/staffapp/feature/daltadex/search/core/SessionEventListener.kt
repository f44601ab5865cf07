package io.daltadex.staffapp.feature.daltadex.search.core

/** Слушатель событий сессии поиска. */
fun interface SessionEventListener {
    /**
     * Single abstract method, so a Kotlin lambda can act as listener.
     */
    fun onEvent(event: SessionEvent)
}
