/*
 * Plain value holding a queue's pending count, dead count and byte total.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

data class QueueStats(
    val pending: Long,
    val dead: Long,
    val bytes: Long,
)
