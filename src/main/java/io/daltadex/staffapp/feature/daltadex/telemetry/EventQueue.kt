package io.daltadex.staffapp.feature.daltadex.telemetry

/** The offline outbox for telemetry events. */
interface EventQueue {
    /** Enqueues an event. */
    fun add(event: QueuedEvent)

    /** Returns up to [limit] pending events. */
    fun pending(limit: Int): List<QueuedEvent>

    /** Deletes the events with the given ids. */
    fun remove(ids: Collection<String>)

    /** Moves events to the dead-letter store with [reason]. */
    fun deadLetter(ids: Collection<String>, reason: String)

    /** Deletes expired events relative to [nowMs]. */
    fun prune(nowMs: Long)

    /** Current queue statistics. */
    fun stats(): QueueStats
}
