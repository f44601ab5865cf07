/*
 * Each call returns a new random UUID as a string.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal fun newSessionId(): String = Uuid.random().toString()
