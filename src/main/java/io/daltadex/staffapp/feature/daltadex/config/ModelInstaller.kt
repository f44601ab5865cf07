package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.sdk.model.InstallResult

/** Installs model bytes, and reports which version is active. */
interface ModelInstaller {
    fun install(bytes: ByteArray, sha256: String): InstallResult
    /**
     * The result is nullable, so callers must handle a null version.
     */
    fun activeVersion(): String?
}
