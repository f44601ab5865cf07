/*
 * Plain value holding four frame counters as one snapshot.
 */
package io.daltadex.staffapp.feature.daltadex.camera

data class FramePipelineMetrics(
    val received: Long,
    val dropped: Long,
    val processed: Long,
    val failed: Long,
)
