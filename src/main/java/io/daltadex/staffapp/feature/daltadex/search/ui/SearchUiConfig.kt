/*
 * Holds the search screen's timing, retry, tap and quality settings, and checks the vibration and
 * retry values when an instance is constructed.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

data class SearchUiConfig(
    val vibrationMs: Long = 80L,
    val soundEnabled: Boolean = false,
    val slowInitMs: Long = 3_000L,
    val noticeMs: Long = 4_000L,
    val cameraRetryCount: Int = 3,
    val cameraRetryIntervalMs: Long = 1_000L,
    val noFramesMs: Long = 3_000L,
    val cameraLostRetryMs: Long = 10_000L,
    val tapSlopPx: Float = 48f,
    val regularSearchAfterTimeouts: Int = 2,
    val quality: QualityConfig = QualityConfig(),
) {
    init {
        // The range is inclusive, so 50 and 100 pass, while 40 or 120 make require throw
        // IllegalArgumentException.
        require(vibrationMs in MIN_VIBRATION_MS..MAX_VIBRATION_MS) { "\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044f \u043f\u043e \u0422\u0417 \u2014 50\u2013100 \u043c\u0441" }
        // Zero is accepted; only a negative count such as -1 fails construction.
        require(cameraRetryCount >= 0) { "cameraRetryCount \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c" }
    }

    private companion object {
        /**
         * These bounds are used only by the vibration check in init.
         */
        const val MIN_VIBRATION_MS = 50L
        const val MAX_VIBRATION_MS = 100L
    }
}
