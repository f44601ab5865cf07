package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.Serializable

/** Detection result state. */
@Serializable
enum class EventResult { FOUND, PARTIAL, NOT_FOUND, FALSE_POSITIVE, TAKEN }
