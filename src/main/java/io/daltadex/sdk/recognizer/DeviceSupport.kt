package io.daltadex.sdk.recognizer

/** Device capability classification. */
public enum class DeviceSupport {
    /**
     * PerformanceProfile.of maps SUPPORTED to MID, DEGRADED to LOW, UNSUPPORTED to OFF.
     */
    SUPPORTED,
    DEGRADED,
    UNSUPPORTED,
}
