package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Пассивные подсказки по качеству кадра: каждая связывает симптом кадра
 * ([DaltadexError]) с текстом для пользователя.
 */
enum class ImageHint(
    /** Симптом кадра как [DaltadexError]. Пользователю он не показывается. */
    val error: DaltadexError,
    /** Текст для пользователя. */
    val message: UiMessage,
) {
    /**
     * Message codes do not follow declaration order: SKEWED uses IMG_05 and TOO_FAR uses IMG_04.
     */
    DARK(DaltadexError.TooDark, UiMessage.IMG_01),
    GLARE(DaltadexError.Glare, UiMessage.IMG_02),
    BLUR(DaltadexError.Blur, UiMessage.IMG_03),
    SKEWED(DaltadexError.TooSkewed, UiMessage.IMG_05),
    TOO_FAR(DaltadexError.TooFar, UiMessage.IMG_04),
}
