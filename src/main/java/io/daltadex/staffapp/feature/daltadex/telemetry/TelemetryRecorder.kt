package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What a module actually holds: a narrow recording capability, not the engine.
 */
class TelemetryRecorder(
    private val queue: () -> EventQueue,
    private val scope: CoroutineScope,
    private val clock: WallClock = WallClock.SYSTEM,
    private val ids: IdGenerator = IdGenerator.RANDOM,
    /**
     * Called when enqueueing fails (e.g. a disk error); the event is dropped.
     */
    private val onFailure: (Throwable) -> Unit = {},
) {
    /** Deterministic when ids are injected. */
    fun newId(): String = ids.next()
    fun nowMs(): Long = clock.nowMs()
    fun timestamp(): String = isoTimestamp(clock.nowMs())

    /**
     * Fire-and-forget: the caller is business code and must never await a logger.
     */
    fun record(event: TelemetryEvent) {
        // The time is read on the caller's thread before launch, so queueing delay never shifts
        // createdAtMs.
        val createdAt = clock.nowMs()
        // queue() runs inside the coroutine, so errors from building or reaching the queue also
        // land in the catch below.
        scope.launch {
            try {
                // Serialized at enqueue time.
                queue().add(
                    QueuedEvent(
                        id = event.eventId,
                        createdAtMs = createdAt,
                        payload = telemetryJson.encodeToString(TelemetryEvent.serializer(), event),
                    ),
                )
            } catch (@Suppress("TooGenericExceptionCaught") t: Exception) {
                // The event is lost; report the failure.
                onFailure(t)
            }
        }
    }
}
