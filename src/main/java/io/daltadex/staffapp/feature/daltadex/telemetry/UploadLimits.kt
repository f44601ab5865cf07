package io.daltadex.staffapp.feature.daltadex.telemetry

/** Лимиты выгрузки: длина пачки и число пачек за один прогон. */
data class UploadLimits(
    val batchSize: Int = MAX_BATCH_SIZE,
    /**
     * Сколько пачек слать за один прогон, а не пока в очереди что-то есть. Без этого очередь,
     * накопленная без связи, выкатилась бы вся разом. Хвост просто ждёт следующего прогона.
     */
    val maxBatchesPerRun: Int = MAX_BATCHES_PER_RUN,
) {
    init {
        // The upper bound holds for every batch of a run, since split only halves the size and
        // never raises it.
        require(batchSize in 1..MAX_BATCH_SIZE) {
            "Пакет — от 1 до $MAX_BATCH_SIZE событий"
        }
    }

    companion object {
        const val MAX_BATCH_SIZE = 500

        // 20 × 500 = 10k событий за прогон, остальное — на следующем.
        const val MAX_BATCHES_PER_RUN = 20
    }
}
