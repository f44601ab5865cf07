package io.daltadex.staffapp.feature.daltadex.config

/** Исход загрузки: полученные байты или причина неудачи. */
sealed interface DownloadResult {
    /**
     * A data class would compare the bytes by array reference, not by content.
     */
    class Complete(
        val bytes: ByteArray,
    ) : DownloadResult

    data class Failed(
        val reason: String,
    ) : DownloadResult
}
