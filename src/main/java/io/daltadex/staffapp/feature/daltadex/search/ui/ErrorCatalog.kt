package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/**
 * Каталог ошибок: вид, текст, код и действия для каждой [DaltadexError] в режиме поиска.
 * Текст ошибки — сообщение с именем её кода ([DaltadexError.code]), если такое есть.
 */
object ErrorCatalog {
    /** Представление [error] для режима [mode]; `message` — null, если у кода нет своего текста. */
    fun present(error: DaltadexError, mode: SearchMode): ErrorPresentation = ErrorPresentation(
        kind = if (error in NOTICES) ErrorKind.NOTICE else ErrorKind.SCREEN,
        message = UiMessage.entries.firstOrNull { it.name == error.code }?.let { text(it) },
        code = error.code,
        actions = actions(error),
    )

    /**
     * Экран ошибки для [error]. Ошибка без своего текста показывает общий текст сессии
     * для режима [mode].
     */
    fun screen(error: DaltadexError, mode: SearchMode): SearchPhase.Error {
        val presentation = present(error, mode)
        return SearchPhase.Error(
            error = error,
            message = presentation.message
                ?: text(if (mode == SearchMode.SHOES) UiMessage.SES_01_SHOES else UiMessage.SES_01_ORDERS),
            code = presentation.code,
            actions = presentation.actions,
        )
    }

    private fun actions(error: DaltadexError): List<UiAction> = when (error) {
        DaltadexError.CameraPermissionDenied -> listOf(UiAction.BACK, UiAction.ALLOW_CAMERA)
        DaltadexError.CameraPermissionBlocked -> listOf(UiAction.BACK, UiAction.OPEN_SETTINGS)
        // Retrying cannot help an unsupported device, a refused licence or an unusable model.
        DaltadexError.DeviceUnsupported, DaltadexError.LicenseInvalid,
        DaltadexError.ModelIncompatible, DaltadexError.ModelCorrupted,
        -> listOf(UiAction.BACK)
        else -> listOf(UiAction.BACK, UiAction.RETRY)
    }

    /** Errors shown as a notice over the running search; every other one takes the error screen. */
    private val NOTICES: Set<DaltadexError> = setOf(
        DaltadexError.TooDark, DaltadexError.Glare, DaltadexError.Blur, DaltadexError.TooFar,
        DaltadexError.TooSkewed, DaltadexError.LowBattery, DaltadexError.DeviceOverheated,
        DaltadexError.DeviceDegraded, DaltadexError.LowMemory, DaltadexError.ClockChanged,
    )
}
