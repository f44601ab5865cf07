package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.sdk.model.ModelManifestSignature
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Manifest of a downloadable model bundle. The `signature` field is checked
 * against [signedPayload].
 */
@Serializable
data class ModelManifest(
    @SerialName("model_version") val modelVersion: String,
    @SerialName("task_id") val taskId: String,
    val platform: String,
    @SerialName("min_sdk_version") val minSdkVersion: String,
    val url: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val sha256: String,
    val signature: String,
    @SerialName("key_id") val keyId: String = "",
    @SerialName("rollback_to") val rollbackTo: String? = null,
) {
    /**
     * url, signature and rollbackTo are not part of the signed payload. Argument order must match
     * what canonicalPayload expects, or valid signatures stop verifying.
     */
    val signedPayload: String
        get() = ModelManifestSignature.canonicalPayload(keyId, minSdkVersion, modelVersion, platform, sha256, sizeBytes, taskId)

    companion object {
        /** Decodes a manifest body, returning null if it cannot be parsed. */
        fun parse(body: String): ModelManifest? = runCatching {
            // Malformed JSON or a missing required field throws here; runCatching turns that into
            // null.
            DeviceConfig.JSON.decodeFromString(serializer(), body)
        }.getOrNull()
    }
}
