package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.VisualDigitRecognizer

/**
 * Владелец рабочего экземпляра [VisualDigitRecognizer].
 */
interface RecognizerHolder {

    /** Текущий рабочий экземпляр. */
    val current: VisualDigitRecognizer

    /** Пересоздать экземпляр; возвращает новый экземпляр. */
    fun recreate(): VisualDigitRecognizer
}
