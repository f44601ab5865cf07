package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.sdk.model.InstallResult
import io.daltadex.sdk.model.ModelManager
import io.daltadex.staffapp.feature.daltadex.config.ModelInstaller

/**
 * Обёртка над [ModelManager], получающая его из провайдера при каждом вызове, а не хранящая ссылку.
 */
class SdkModelInstaller(private val manager: () -> ModelManager) : ModelInstaller {

    /**
     * Each call asks the provider again, so a manager swapped after construction is used. The
     * manager's empty string (no model installed) is the interface's null.
     */
    override fun activeVersion(): String? = manager().activeVersion().ifEmpty { null }

    override fun install(bytes: ByteArray, sha256: String): InstallResult =
        manager().install(bytes, sha256)
}
