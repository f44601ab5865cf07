package io.daltadex.staffapp.feature.daltadex.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One rejected event from the server's ack. [reason] is optional. */
@Serializable
internal data class RejectedDto(
    @SerialName("event_id") val eventId: String,
    val reason: String? = null,
)
