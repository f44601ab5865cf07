package io.daltadex.staffapp.feature.daltadex.search.ui

/** Как показывать ошибку. */
enum class ErrorKind {
    /** Временное уведомление поверх идущего поиска. */
    NOTICE,

    /** Экран ошибки вместо поиска. */
    SCREEN,
}
