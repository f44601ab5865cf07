package io.daltadex.sdk.license

/**
 * Публичные ключи, которые SDK считает доверенными для проверки лицензий.
 *
 * Формат записи: публичный ключ Ed25519 в hex. Несколько ключей
 * записываются через запятую.
 */
internal object LicenseTrustAnchors {

    /**
     * Each entry must be valid hex, or defaultTrustedKeys throws.
     */
    const val PUBLIC_KEYS_HEX: String = ""
}
