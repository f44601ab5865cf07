/*
 * Wraps SQL on the event table: reads of pending or oldest rows, totals and counts, and writes
 * that insert, delete or mark rows dead. Rows with a null dead_reason count as pending and those
 * with one set count as dead. Each write calls notifyQueries for "event", and PendingQuery and
 * OldestQuery register their listeners on that same table name, so live queries re-run after any
 * change.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class EventQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 2 follow the SELECT order in PendingQuery, and the non-null assertions
   * rely on those columns always holding values.
   */
  public fun <T : Any> pending(limit: Long, mapper: (
    event_id: String,
    created_at_ms: Long,
    payload: String,
  ) -> T): Query<T> = PendingQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun pending(limit: Long): Query<Pending> = pending(limit) { event_id, created_at_ms, payload ->
    Pending(
      event_id,
      created_at_ms,
      payload
    )
  }

  public fun <T : Any> oldest(limit: Long, mapper: (
    event_id: String,
    size_bytes: Long,
  ) -> T): Query<T> = OldestQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun oldest(limit: Long): Query<Oldest> = oldest(limit) { event_id, size_bytes ->
    Oldest(
      event_id,
      size_bytes
    )
  }

  /**
   * coalesce turns the null sum of an empty table into 0, so the non-null read still succeeds.
   */
  public fun totalBytes(): Query<Long> = Query(-480275291, arrayOf("event"), driver, "Event.sq",
      "totalBytes", "SELECT CAST(coalesce(sum(size_bytes), 0) AS INTEGER) FROM event") { cursor ->
    cursor.getLong(0)!!
  }

  public fun countPending(): Query<Long> = Query(-2081507546, arrayOf("event"), driver, "Event.sq",
      "countPending", "SELECT count(*) FROM event WHERE dead_reason IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  public fun countDead(): Query<Long> = Query(-1273016011, arrayOf("event"), driver, "Event.sq",
      "countDead", "SELECT count(*) FROM event WHERE dead_reason IS NOT NULL") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    event_id: String,
    created_at_ms: Long,
    payload: String,
    size_bytes: Long,
  ): QueryResult<Long> {
    // OR IGNORE skips a row that breaks a table constraint instead of throwing, and the returned
    // count of changed rows is then 0.
    val result = driver.execute(-567986473, """
        |INSERT OR IGNORE INTO event(event_id, created_at_ms, payload, size_bytes, dead_reason)
        |VALUES (?, ?, ?, ?, NULL)
        """.trimMargin(), 4) {
          bindString(0, event_id)
          bindLong(1, created_at_ms)
          bindString(2, payload)
          bindLong(3, size_bytes)
        }
    notifyQueries(-567986473) { emit ->
      emit("event")
    }
    return result
  }

  public fun deleteByIds(event_id: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per id, so three ids give "(?, ?, ?)"; a null
    // identifier keeps this statement out of the driver's cache, since its SQL text depends on the
    // count.
    val event_idIndexes = createArguments(count = event_id.size)
    val result = driver.execute(null,
        """DELETE FROM event WHERE event_id IN $event_idIndexes""", event_id.size) {
          event_id.forEachIndexed { index, id ->
              bindString(index, id)
          }
        }
    notifyQueries(-1934562664) { emit ->
      emit("event")
    }
    return result
  }

  public fun markDead(reason: String?, ids: Collection<String>): QueryResult<Long> {
    // The reason takes parameter 0, so ids bind from index 1; two ids give the list "(?, ?)" and
    // three parameters in total.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE event SET dead_reason = ? WHERE event_id IN $idsIndexes""",
        ids.size + 1) {
          // Binding a null reason clears dead_reason, which puts these rows back among the pending
          // ones.
          bindString(0, reason)
          ids.forEachIndexed { index, id ->
              bindString(index + 1, id)
          }
        }
    notifyQueries(-669962897) { emit ->
      emit("event")
    }
    return result
  }

  public fun deleteOlderThan(created_at_ms: Long): QueryResult<Long> {
    // The comparison is strict, so an event created exactly at the cutoff is kept; dead and
    // pending rows are removed alike.
    val result = driver.execute(1974140172, "DELETE FROM event WHERE created_at_ms < ?", 1) {
          bindLong(0, created_at_ms)
        }
    notifyQueries(1974140172) { emit ->
      emit("event")
    }
    return result
  }

  private inner class PendingQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event", listener = listener)
    }

    /**
     * Only pending rows are returned, oldest first, and rowid breaks ties between equal timestamps
     * in insertion order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = 1227528505,
        sql = """
        |SELECT event_id, created_at_ms, payload FROM event
        |WHERE dead_reason IS NULL
        |ORDER BY created_at_ms, rowid
        |LIMIT ?
        """.trimMargin(),
        mapper = mapper,
        parameters = 1
    ) {
      bindLong(0, limit)
    }

    override fun toString(): String = "Event.sq:pending"
  }

  private inner class OldestQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event", listener = listener)
    }

    /**
     * Unlike pending, this reads dead rows too, giving their sizes oldest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -398505443,
        sql = "SELECT event_id, size_bytes FROM event ORDER BY created_at_ms, rowid LIMIT ?",
        mapper = mapper,
        parameters = 1
    ) {
      bindLong(0, limit)
    }

    override fun toString(): String = "Event.sq:oldest"
  }
}
