/*
 * Keeps one factory-built recognizer and swaps it for a fresh one on request.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.VisualDigitRecognizer

// Lazy-holder: создаёт распознаватель фабрикой при первом обращении; recreate закрывает старый.
class FactoryRecognizerHolder(private val factory: () -> VisualDigitRecognizer) : RecognizerHolder {
    @Volatile private var instance: VisualDigitRecognizer? = null
    override val current: VisualDigitRecognizer get() =
        instance ?: factory().also { instance = it }
    override fun recreate(): VisualDigitRecognizer {
        // The old recognizer is closed before its replacement is built, so callers still holding
        // it must stop using it.
        instance?.close()
        return factory().also { instance = it }
    }
}
