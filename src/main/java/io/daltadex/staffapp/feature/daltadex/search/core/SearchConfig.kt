package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Параметры сессии поиска. Все времена — в миллисекундах.
 *
 * @param confirmHits требуемое число попаданий в окне [confirmWindow] для подтверждения трека.
 * @param lowConfirmHits то же для окна [lowConfirmWindow], при fps ниже [lowFpsThreshold].
 * @param minConfidence порог confidence.
 * @param maxHighlights потолок одновременных подсветок.
 * @param iouThreshold порог IoU.
 * @param holdMs задержка снятия подсветки.
 * @param reidMs окно ре-ID трека.
 * @param pauseLimitMs лимит паузы.
 * @param deviceProfile профиль устройства.
 */
data class SearchConfig(
    val timeoutMs: Long = 10_000,
    val confirmHits: Int = 3,
    val confirmWindow: Int = 5,
    val lowConfirmHits: Int = 2,
    val lowConfirmWindow: Int = 3,
    val lowFpsThreshold: Double = 3.0,
    val minConfidence: Float = 0.5f,
    val maxHighlights: Int = 10,
    val iouThreshold: Float = 0.3f,
    val holdMs: Long = 500,
    val reidMs: Long = 3_000,
    val pauseLimitMs: Long = 60_000,
    val deviceProfile: DeviceProfile = DeviceProfile.MID,
) {
    /**
     * A violation throws IllegalArgumentException on construction, including through copy().
     */
    init {
        require(timeoutMs > 0) { "timeoutMs должен быть положительным" }
        // The range also forces confirmWindow ≥ 1. The defaults need 3 hits within a window of 5;
        // confirmHits = 6 with confirmWindow = 5 is rejected.
        require(confirmHits in 1..confirmWindow) { "Нужно 1 ≤ confirmHits ≤ confirmWindow" }
        require(lowConfirmHits in 1..lowConfirmWindow) { "Нужно 1 ≤ lowConfirmHits ≤ lowConfirmWindow" }
        require(maxHighlights >= 1) { "maxHighlights должен быть не меньше 1" }
        // Both bounds are inclusive, so 0 and 1 are accepted.
        require(iouThreshold in 0f..1f) { "iouThreshold должен быть в 0..1" }
    }
}
