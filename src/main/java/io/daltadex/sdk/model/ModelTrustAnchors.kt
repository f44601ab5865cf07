package io.daltadex.sdk.model

/**
 * Публичные ключи (hex) для проверки подписи модели.
 */
object ModelTrustAnchors {
    const val PUBLIC_KEYS_HEX: String = ""
}
