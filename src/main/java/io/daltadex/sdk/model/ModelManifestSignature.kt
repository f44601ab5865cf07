package io.daltadex.sdk.model

import io.daltadex.sdk.crypto.Ed25519
import io.daltadex.sdk.crypto.Encoding

/**
 * Подпись манифеста модели с сервера: Ed25519 ключом из [ModelTrustAnchors] над
 * [canonicalPayload], подпись — base64url.
 */
object ModelManifestSignature {
    /**
     * Подписываемый текст: строки `поле=значение` в порядке имён полей JSON, через `\n`, без
     * завершающего перевода строки. `url`, `signature` и `rollback_to` не подписываются.
     */
    fun canonicalPayload(
        keyId: String,
        minSdkVersion: String,
        modelVersion: String,
        platform: String,
        sha256: String,
        sizeBytes: Long,
        taskId: String,
    ): String = listOf(
        "key_id" to keyId,
        "min_sdk_version" to minSdkVersion,
        "model_version" to modelVersion,
        "platform" to platform,
        "sha256" to sha256,
        "size_bytes" to sizeBytes.toString(),
        "task_id" to taskId,
    ).joinToString("\n") { (name, value) -> "$name=$value" }

    /** `true`, если [signature] (base64url) над [signedPayload] дана доверенным ключом. */
    fun verify(signedPayload: String, signature: String): Boolean {
        val bytes = Encoding.fromBase64Url(signature) ?: return false
        val message = signedPayload.encodeToByteArray()
        return ModelTrustAnchors.keys().any { Ed25519.verify(it, message, bytes) }
    }
}
