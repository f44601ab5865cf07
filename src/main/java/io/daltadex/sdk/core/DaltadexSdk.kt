package io.daltadex.sdk.core

import io.daltadex.sdk.model.ModelManager
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException

/**
 * Единая точка доступа к SDK.
 */
public object DaltadexSdk {
    /**
     * [io.daltadex.sdk.model.ModelManager] из установленного окружения. Платформа обязана
     * вызвать [DaltadexPlatform.install] до первого обращения, иначе бросается
     * [RecognizerException].
     */
    public val modelManager: ModelManager
        get() = DaltadexPlatform.current()?.modelManager ?: throw RecognizerException(
            RecognizerErrorCode.UNSUPPORTED_DEVICE,
            "Runtime Daltadex не подключён",
        )
}
