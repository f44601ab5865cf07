package io.daltadex.staffapp.feature.daltadex.telemetry

/** Sends one batch and returns the server's response. */
fun interface EventTransport {
    /**
     * Suspends until the server's response is available; one call per batch.
     */
    suspend fun send(batch: EventBatch): UploadResponse
}
