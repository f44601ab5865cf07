package io.daltadex.staffapp.feature.daltadex.config

/** Итог попытки обновления. */
sealed interface RefreshResult {

    /** Обновление выполнено. [changed] — отличались ли полученные настройки от того, что уже было. */
    data class Updated(val changed: Boolean) : RefreshResult

    /** Настройки не изменились. */
    data object NotModified : RefreshResult

    /** Обновление пропущено. */
    data object Skipped : RefreshResult

    /** Ошибка обновления. */
    data class Failed(val reason: String) : RefreshResult
}
