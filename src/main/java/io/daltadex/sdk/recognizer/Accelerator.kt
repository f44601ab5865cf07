package io.daltadex.sdk.recognizer

/** Hardware accelerator preference for inference. */
public enum class Accelerator {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal-based comparisons.
     */
    AUTO,
    GPU,
    NPU,
    CPU,
}
