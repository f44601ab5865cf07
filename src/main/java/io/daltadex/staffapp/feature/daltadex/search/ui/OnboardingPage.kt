/*
 * Defines the onboarding pages and maps each to an OnboardingUi, deriving index, count, step label
 * and last-page flag from enum order.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

/**
 * Onboarding pages in display order.
 *
 * Ordinal is used as the page index.
 */
enum class OnboardingPage(
    val title: UiMessage,
    val text: UiMessage,
) {
    HOLD(UiMessage.ONBOARDING_HOLD_TITLE, UiMessage.ONBOARDING_HOLD_TEXT),
    DISTANCE(UiMessage.ONBOARDING_DISTANCE_TITLE, UiMessage.ONBOARDING_DISTANCE_TEXT),
    FRAMES(UiMessage.ONBOARDING_FRAMES_TITLE, UiMessage.ONBOARDING_FRAMES_TEXT),
    ;

    /**
     * For DISTANCE, ordinal 1 gives page 1, step arguments 2 and 3, and isLast false.
     */
    internal fun toUi(): OnboardingUi = OnboardingUi(
        page = ordinal,
        pageCount = entries.size,
        step = text(UiMessage.ONBOARDING_STEP, ordinal + 1, entries.size),
        title = text(title),
        text = text(text),
        illustration = this,
        isLast = ordinal == entries.lastIndex,
    )
}
