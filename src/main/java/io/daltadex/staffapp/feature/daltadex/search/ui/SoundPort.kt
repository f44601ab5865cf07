package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Платформенный порт звука.
 */
interface SoundPort {
    /**
     * Takes no arguments, so every found event plays the same sound.
     */
    fun playFound()
}
