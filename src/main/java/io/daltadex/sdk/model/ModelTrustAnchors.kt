package io.daltadex.sdk.model

import io.daltadex.sdk.crypto.Encoding

/**
 * Публичные ключи (hex) для проверки подписи модели.
 */
object ModelTrustAnchors {
    const val PUBLIC_KEYS_HEX: String = ""

    /** Ключи из [PUBLIC_KEYS_HEX] (через запятую) в байтах. */
    internal fun keys(): List<ByteArray> = PUBLIC_KEYS_HEX.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { requireNotNull(Encoding.fromHex(it)) { "Некорректный ключ моделей в сборке" } }
}
