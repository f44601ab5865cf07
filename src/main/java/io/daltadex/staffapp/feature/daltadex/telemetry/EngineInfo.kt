package io.daltadex.staffapp.feature.daltadex.telemetry

/** Версии движка и модели. [accelerator] — канал ускорения, если известен. */
data class EngineInfo(
    val sdkVersion: String = "",
    val modelVersion: String = "",
    val accelerator: String? = null,
)
