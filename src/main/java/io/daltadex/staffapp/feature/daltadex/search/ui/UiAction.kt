/*
 * Actions the search screen can offer, each paired with the UiMessage that labels it; SelectionUi
 * holds a list of these for the selected target.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

enum class UiAction(val label: UiMessage) {
    ALLOW_CAMERA(UiMessage.ACTION_ALLOW),
    OPEN_SETTINGS(UiMessage.ACTION_OPEN_SETTINGS),
    RETRY(UiMessage.ACTION_RETRY),
    BACK(UiMessage.ACTION_BACK),
    FINISH(UiMessage.ACTION_FINISH),
    CONTINUE_SEARCH(UiMessage.ACTION_CONTINUE_SEARCH),
    REGULAR_SEARCH(UiMessage.ACTION_REGULAR_SEARCH),
    DONE(UiMessage.ACTION_DONE),
    TAKE(UiMessage.ACTION_TAKE),
    WRONG_OBJECT(UiMessage.ACTION_WRONG_OBJECT),
}
