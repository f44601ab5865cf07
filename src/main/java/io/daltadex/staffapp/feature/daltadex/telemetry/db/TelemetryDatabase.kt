/*
 * Entry point to the telemetry store: calling the companion with a SqlDriver builds the
 * implementation, which runs transactions and offers event queries, while Schema creates the
 * tables.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

public interface TelemetryDatabase : Transacter {
  public val eventQueries: EventQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TelemetryDatabaseImpl.Schema

    public operator fun invoke(driver: SqlDriver): TelemetryDatabase = TelemetryDatabaseImpl(driver)
  }
}
