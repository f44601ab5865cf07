package io.daltadex.staffapp.feature.daltadex.config

/**
 * Resolves the [ModelManifest] for the given model [version] and [sdkVersion].
 */
interface ManifestSource {
    /**
     * Callers must handle all three outcomes, since only Found carries a manifest.
     */
    suspend fun fetch(version: String?, sdkVersion: String): ManifestResponse
}
