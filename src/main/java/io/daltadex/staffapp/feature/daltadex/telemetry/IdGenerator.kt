/*
 * Supplies string ids; RANDOM returns a new random UUID string on each call.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlin.uuid.Uuid

/** Generates ids. */
fun interface IdGenerator {
    fun next(): String

    companion object {
        val RANDOM: IdGenerator = IdGenerator { Uuid.random().toString() }
    }
}
