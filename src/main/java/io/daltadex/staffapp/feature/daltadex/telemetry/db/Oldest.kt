/*
 * An event's id together with its stored size in bytes, one per row.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

public data class Oldest(
  public val event_id: String,
  public val size_bytes: Long,
)
