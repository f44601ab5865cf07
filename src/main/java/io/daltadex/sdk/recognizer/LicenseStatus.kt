package io.daltadex.sdk.recognizer

/** License statuses exposed by the SDK. */
public enum class LicenseStatus {
    /**
     * Ordinals follow declaration order, so inserting a status shifts every later one.
     */
    UNKNOWN,
    EVALUATION,
    VALID,
    EXPIRING_SOON,
    GRACE,
    EXPIRED,
    INVALID,
}
