/*
 * Holds queued telemetry events as SQLDelight rows and stores each payload's UTF-8 byte size so
 * the total can be held to a byte budget. Events enter through add, are read in batches by
 * pending, and leave through remove or deadLetter. prune trims by age and then by size in one
 * transaction, and stats reports counts and total bytes.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import app.cash.sqldelight.db.SqlDriver
import io.daltadex.staffapp.feature.daltadex.telemetry.db.EventQueries
import io.daltadex.staffapp.feature.daltadex.telemetry.db.Oldest
import io.daltadex.staffapp.feature.daltadex.telemetry.db.TelemetryDatabase

/**
 * [EventQueue] backed by a SQLDelight database.
 */
class SqlEventQueue(
    driver: SqlDriver,
    private val retention: RetentionPolicy = RetentionPolicy(),
) : EventQueue {

    private val database = TelemetryDatabase(driver)
    private val queries: EventQueries = database.eventQueries

    override fun add(event: QueuedEvent) {
        // size_bytes counts UTF-8 bytes, not characters, so a non-ASCII payload stores more than
        // its length.
        queries.insert(
            event_id = event.id,
            created_at_ms = event.createdAtMs,
            payload = event.payload,
            size_bytes = event.payload.encodeToByteArray().size.toLong(),
        )
    }

    override fun pending(limit: Int): List<QueuedEvent> =
        queries.pending(limit.toLong()) { id, createdAtMs, payload -> QueuedEvent(id, createdAtMs, payload) }
            .executeAsList()

    override fun remove(ids: Collection<String>) {
        // An empty id collection returns without any database call.
        if (ids.isEmpty()) return
        queries.deleteByIds(ids)
    }

    override fun deadLetter(ids: Collection<String>, reason: String) {
        if (ids.isEmpty()) return
        queries.markDead(reason, ids)
    }

    override fun prune(nowMs: Long) {
        database.transaction {
            // Rows created before nowMs minus maxAgeMs are deleted first, so the size check below
            // only counts what survives.
            queries.deleteOlderThan(nowMs - retention.maxAgeMs)
            // For example, 1200 stored bytes against a 1000-byte limit leaves 200 bytes to drop.
            var excess = queries.totalBytes().executeAsOne() - retention.maxBytes
            // Drop the oldest rows in bounded chunks until the stored size is within the limit.
            while (excess > 0) {
                // Each pass re-reads the oldest rows, because the previous pass already deleted
                // the rows it chose.
                val batch: List<Oldest> = queries.oldest(PRUNE_CHUNK).executeAsList()
                val dropIds = mutableListOf<String>()
                for (row in batch) {
                    // The last row taken may push the total below the limit.
                    if (excess <= 0) break
                    dropIds += row.event_id
                    excess -= row.size_bytes
                }
                queries.deleteByIds(dropIds)
            }
        }
    }

    override fun stats(): QueueStats = QueueStats(
        pending = queries.countPending().executeAsOne(),
        dead = queries.countDead().executeAsOne(),
        bytes = queries.totalBytes().executeAsOne(),
    )

    private companion object {
        // Rows fetched per pruning step.
        const val PRUNE_CHUNK = 200L
    }
}
