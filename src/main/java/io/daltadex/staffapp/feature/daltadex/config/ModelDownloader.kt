package io.daltadex.staffapp.feature.daltadex.config

/** Downloads the model described by a manifest. */
interface ModelDownloader {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun download(manifest: ModelManifest): DownloadResult

    /** Discards the download for [manifest]. */
    fun discard(manifest: ModelManifest)
}
