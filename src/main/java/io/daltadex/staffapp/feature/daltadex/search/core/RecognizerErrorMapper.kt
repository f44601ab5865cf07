package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException

/**
 * Классификация ошибок по коду SDK: для [RecognizerException] и для сырого [RecognizerErrorCode].
 */
object RecognizerErrorMapper {

    /** Прикладная ошибка для [e]; `null` — отмена, а не ошибка. */
    fun map(e: RecognizerException): DaltadexError? = map(e.code, e.reason)

    /**
     * То же по сырому коду SDK. [reason] уточняет [RecognizerErrorCode.MODEL_LOAD_FAILED];
     * для остальных кодов игнорируется.
     */
    fun map(code: RecognizerErrorCode, reason: ModelLoadFailure? = null): DaltadexError? = when (code) {
        // Both when blocks have no else branch, so a new SDK code stops compilation until it is
        // mapped here and in handling.
        RecognizerErrorCode.NOT_INITIALIZED -> DaltadexError.ModelLoadFailed
        RecognizerErrorCode.INVALID_ARGUMENT -> DaltadexError.EngineCrashed
        RecognizerErrorCode.INVALID_STATE -> DaltadexError.EngineCrashed
        RecognizerErrorCode.UNSUPPORTED_DEVICE -> DaltadexError.DeviceUnsupported
        RecognizerErrorCode.MODEL_LOAD_FAILED -> when (reason) {
            ModelLoadFailure.FILE -> DaltadexError.ModelLoadFailed
            ModelLoadFailure.SIGNATURE -> DaltadexError.ModelCorrupted
            ModelLoadFailure.COMPATIBILITY -> DaltadexError.ModelIncompatible
            // A missing reason gives the same result as FILE.
            null -> DaltadexError.ModelLoadFailed
        }
        // CANCELLED yields null rather than an error, so callers must read null as cancellation;
        // handling maps it to IGNORE.
        RecognizerErrorCode.CANCELLED -> null
        RecognizerErrorCode.OUT_OF_MEMORY -> DaltadexError.OutOfMemory
        RecognizerErrorCode.LICENSE_INVALID -> DaltadexError.LicenseInvalid
        RecognizerErrorCode.INTERNAL -> DaltadexError.EngineCrashed
    }

    /** Реакция на ошибку SDK по её коду: что делать с сессией/фичей. */
    fun handling(code: RecognizerErrorCode): SdkErrorHandling = when (code) {
        RecognizerErrorCode.NOT_INITIALIZED -> SdkErrorHandling.REINITIALIZE_ONCE
        RecognizerErrorCode.INVALID_STATE -> SdkErrorHandling.RECREATE_ONCE
        // MODEL_LOAD_FAILED closes the session whatever its reason; the reason only changes the
        // error returned by map.
        RecognizerErrorCode.INVALID_ARGUMENT,
        RecognizerErrorCode.MODEL_LOAD_FAILED,
        RecognizerErrorCode.LICENSE_INVALID,
        RecognizerErrorCode.INTERNAL,
        -> SdkErrorHandling.CLOSE_SESSION
        RecognizerErrorCode.UNSUPPORTED_DEVICE -> SdkErrorHandling.HIDE_FEATURE
        RecognizerErrorCode.OUT_OF_MEMORY -> SdkErrorHandling.DEGRADE
        RecognizerErrorCode.CANCELLED -> SdkErrorHandling.IGNORE
    }
}
