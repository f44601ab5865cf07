/*
 * Defines mode availability checks and nullable SmartSearchButton creation, plus a random
 * launch-id helper.
 */
package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

interface DaltadexEntryPoint {
    fun isAvailable(mode: SearchMode): Boolean

    fun button(
        entry: EntryPoint,
        subject: SearchSubject,
        context: ScreenContext = ScreenContext(),
    ): SmartSearchButton?
}

/**
 * The opt-in is required because kotlin.uuid is still experimental API.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun randomLaunchId(): String = Uuid.random().toString()
