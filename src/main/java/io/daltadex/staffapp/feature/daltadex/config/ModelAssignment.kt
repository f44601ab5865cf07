package io.daltadex.staffapp.feature.daltadex.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which model version/rollout-group an install is assigned to.
 * Both fields are optional and default to null.
 */
@Serializable
data class ModelAssignment(
    val version: String? = null,
    @SerialName("rollout_group") val rolloutGroup: String? = null,
)
