package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.staffapp.feature.daltadex.config.ConfigRepository
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Adapts the [ConfigRepository] to [DaltadexConfigSource]; each read takes the repository's current
 * config.
 */
fun ConfigRepository.featureConfigSource(): DaltadexConfigSource = DaltadexConfigSource {
    // current() runs on every read, so repository changes show up without recreating the source.
    val cfg = current()
    DaltadexFeatureConfig(enabled = cfg.enabled, modes = cfg.enabledModes())
}

/**
 * Maps a [ModelLoadFailure] to the matching [DaltadexError].
 */
internal fun ModelLoadFailure.toError(): DaltadexError = when (this) {
    // No else branch: a new ModelLoadFailure value must be mapped here before this compiles.
    ModelLoadFailure.SIGNATURE -> DaltadexError.ModelCorrupted
    ModelLoadFailure.COMPATIBILITY -> DaltadexError.ModelIncompatible
    ModelLoadFailure.FILE -> DaltadexError.ModelLoadFailed
}
