/*
 * One queued entry with an id, creation time in milliseconds and a string payload.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

data class QueuedEvent(
    val id: String,
    val createdAtMs: Long,
    val payload: String,
)
