package io.daltadex.sdk.recognizer

/**
 * Performance profile with its target frame rate and the device support level it corresponds to.
 */
public enum class PerformanceProfile(public val targetFps: Int, public val deviceSupport: DeviceSupport) {
    /**
     * The budget uses integer division: HIGH is 1000 / 15 = 66 ms, MID 100 ms, LOW 200 ms.
     */
    HIGH(targetFps = 15, deviceSupport = DeviceSupport.SUPPORTED),
    MID(targetFps = 10, deviceSupport = DeviceSupport.SUPPORTED),
    LOW(targetFps = 5, deviceSupport = DeviceSupport.DEGRADED),
    OFF(targetFps = 0, deviceSupport = DeviceSupport.UNSUPPORTED),
    ;

    /** Frame budget in milliseconds, or 0 for [OFF]. */
    val frameBudgetMs: Long get() = if (targetFps == 0) 0L else MS_PER_SECOND / targetFps

    /** Next lower profile; [LOW] and [OFF] map to themselves. */
    public fun lower(): PerformanceProfile = when (this) {
        HIGH -> MID
        MID -> LOW
        // LOW is the floor, so repeated lowering never reaches OFF.
        LOW, OFF -> this
    }

    public companion object {
        /** Profile matching a device support level. */
        public fun of(support: DeviceSupport): PerformanceProfile = when (support) {
            // Never returns HIGH; SUPPORTED starts at MID.
            DeviceSupport.SUPPORTED -> MID
            DeviceSupport.DEGRADED -> LOW
            DeviceSupport.UNSUPPORTED -> OFF
        }

        private const val MS_PER_SECOND = 1000L
    }
}
