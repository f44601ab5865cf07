/*
 * Holds one stored telemetry event row, including its size and dead-letter reason.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

data class Event(
  val event_id: String,
  val created_at_ms: Long,
  val payload: String,
  val size_bytes: Long,
  val dead_reason: String?,
)
