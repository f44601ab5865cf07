package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/** Каталог ошибок: вид, текст, код и действия для каждой [DaltadexError] в режиме поиска. */
object ErrorCatalog {
    /** Представление [error] для режима [mode]. */
    fun present(error: DaltadexError, mode: SearchMode): ErrorPresentation = ErrorPresentation(
        kind = if (error in NOTICES) ErrorKind.NOTICE else ErrorKind.SCREEN,
        message = text(message(error, mode)),
        code = error.code,
        actions = actions(error),
    )

    /** Экран ошибки для [error]: показывается и для ошибок вида NOTICE, если сессия на них встала. */
    fun screen(error: DaltadexError, mode: SearchMode): SearchPhase.Error {
        val presentation = present(error, mode)
        return SearchPhase.Error(
            error = error,
            message = presentation.message,
            code = presentation.code,
            actions = presentation.actions,
        )
    }

    private fun message(error: DaltadexError, mode: SearchMode): UiMessage {
        // Frame-quality errors share their text with the hints.
        ImageHint.entries.firstOrNull { it.error == error }?.let { return it.message }
        return when (error) {
            DaltadexError.CameraPermissionDenied -> UiMessage.CAM_01
            DaltadexError.CameraPermissionBlocked -> UiMessage.CAM_02
            DaltadexError.CameraBusy -> UiMessage.CAM_03
            DaltadexError.CameraUnavailable -> UiMessage.CAM_04
            DaltadexError.CameraInterrupted -> UiMessage.CAM_05
            DaltadexError.CameraNoFrames -> UiMessage.CAM_06
            DaltadexError.DeviceUnsupported -> UiMessage.DEV_01
            DaltadexError.LowBattery -> UiMessage.DEV_02
            DaltadexError.DeviceOverheated -> UiMessage.DEV_03
            DaltadexError.DeviceDegraded, DaltadexError.LowMemory, DaltadexError.OutOfMemory -> UiMessage.DEV_04
            DaltadexError.ModelLoadFailed, DaltadexError.ModelCorrupted -> UiMessage.MDL_01
            DaltadexError.ModelIncompatible -> UiMessage.MDL_03
            DaltadexError.LicenseInvalid -> UiMessage.LIC_01
            DaltadexError.ClockChanged -> UiMessage.SYS_03
            DaltadexError.EngineCrashed ->
                if (mode == SearchMode.SHOES) UiMessage.SES_01_SHOES else UiMessage.SES_01_ORDERS
            else -> UiMessage.SES_03
        }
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
    private val NOTICES: Set<DaltadexError> = buildSet {
        add(DaltadexError.LowBattery)
        add(DaltadexError.LowMemory)
        add(DaltadexError.DeviceDegraded)
        add(DaltadexError.DeviceOverheated)
        add(DaltadexError.ClockChanged)
        ImageHint.entries.forEach { add(it.error) }
    }
}
