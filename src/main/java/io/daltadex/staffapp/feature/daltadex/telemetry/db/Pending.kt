/*
 * An event's id, creation time in epoch milliseconds and payload text.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

public data class Pending(
  public val event_id: String,
  public val created_at_ms: Long,
  public val payload: String,
)
