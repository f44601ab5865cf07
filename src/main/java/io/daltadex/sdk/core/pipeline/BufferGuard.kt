package io.daltadex.sdk.core.pipeline

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.yield

/**
 * A compact guard around a shared buffer.
 *
 * Each access to the buffer runs inside [withAccess]; [close] marks the guard shut and suspends
 * until in-flight accesses drain, so the buffer is not released while a reader still uses it.
 *
 * State is a single Int counter: 0 or positive = number of live readers, [CLOSED] = closed.
 * Readers CAS-increment only while not closed, so no reader can enter a buffer once close()
 * has been called, and close() can only succeed once the counter reaches 0.
 */
class BufferGuard {
    /**
     * Any negative count means closed, so checks use r < 0 rather than equality with CLOSED.
     */
    private val readers = AtomicInteger(0)

    /**
     * Runs [block] against the buffer unless close() has already started. Returns null when the
     * guard is closed WITHOUT invoking [block] — callers must skip their result then.
     */
    fun <T> withAccess(block: () -> T): T? {
        while (true) {
            val r = readers.get()
            if (r < 0) return null // closed
            // The CAS fails if close() or another reader changed the count since the read;
            // retrying means a reader never enters after CLOSED is set.
            if (readers.compareAndSet(r, r + 1)) break
        }
        try {
            return block()
        } finally {
            // Runs even when block throws; a missed decrement would leave close() spinning
            // forever.
            readers.decrementAndGet()
        }
    }

    /** Shuts the guard and suspends until all in-flight accesses finished. Idempotent. */
    suspend fun close() {
        while (true) {
            val r = readers.get()
            if (r < 0) return // already closed
            // Fails if a reader slipped in after the read; the loop then waits again.
            if (r == 0 && readers.compareAndSet(0, CLOSED)) return
            yield() // let the readers drain
        }
    }

    private companion object {
        const val CLOSED = Int.MIN_VALUE / 2
    }
}
