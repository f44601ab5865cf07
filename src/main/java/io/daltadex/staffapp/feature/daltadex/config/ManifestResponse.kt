package io.daltadex.staffapp.feature.daltadex.config

/**
 * Outcome of a manifest fetch. Only [Found] carries a manifest.
 */
sealed interface ManifestResponse {
    /** A manifest was resolved and returned. */
    data class Found(val manifest: ModelManifest) : ManifestResponse

    /** The requested manifest could not be located. */
    data object NotFound : ManifestResponse

    /** The fetch itself could not be completed. */
    data class Failed(val reason: String) : ManifestResponse
}
