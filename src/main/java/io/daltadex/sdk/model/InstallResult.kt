package io.daltadex.sdk.model

import io.daltadex.sdk.recognizer.ModelLoadFailure

/** Итог установки пакета моделей. */
sealed interface InstallResult {
    /** Модель с этой версией уже установлена. */
    data class AlreadyActive(val version: String) : InstallResult

    /** Пакет принят. */
    data class Installed(val version: String) : InstallResult

    /** Пакет отклонён с причиной [reason]. */
    data class Rejected(val reason: ModelLoadFailure, val message: String) : InstallResult
}
