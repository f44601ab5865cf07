package io.daltadex.staffapp.feature.daltadex.search.core

/** Why the search is paused. */
enum class PauseReason {
    USER,

    BACKGROUND,

    CALL,

    SCREEN_LOCK,

    THERMAL,

    OVERLAY,

    CAMERA_LOST;
}
