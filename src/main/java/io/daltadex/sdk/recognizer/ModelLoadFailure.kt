package io.daltadex.sdk.recognizer

/** Reasons a model fails to load. */
public enum class ModelLoadFailure {
    /**
     * Ordinals follow declaration order; insertion in the middle shifts later values.
     */
    FILE,
    SIGNATURE,
    COMPATIBILITY,
}
