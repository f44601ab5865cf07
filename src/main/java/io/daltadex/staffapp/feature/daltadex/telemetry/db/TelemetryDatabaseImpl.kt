/*
 * Backs the telemetry database with one SqlDriver, shared by the transaction support and the event
 * queries. Schema version 1 creates a single event table keyed by event_id, with required creation
 * time, payload and size columns and a nullable dead_reason.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

internal class TelemetryDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TelemetryDatabase {
  override val eventQueries: EventQueries = EventQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE event (
          |  event_id TEXT NOT NULL PRIMARY KEY,
          |  created_at_ms INTEGER NOT NULL,
          |  payload TEXT NOT NULL,
          |  size_bytes INTEGER NOT NULL,
          |  dead_reason TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Migration runs no statements and no callbacks for any pair of versions, so an existing table
    // is left unchanged.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
