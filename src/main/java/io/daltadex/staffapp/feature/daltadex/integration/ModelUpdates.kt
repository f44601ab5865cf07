package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.config.SyncResult

/**
 * Реакция приложения на результат синхронизации модели: прогрев распознавателя
 * после установки или отчёт об ошибке при отказе.
 */
internal class ModelUpdates(
    private val warmup: RecognizerWarmup,
    private val reporter: DaltadexErrorReporter,
) {
    /**
     * Only Installed and Rejected cause work; a rejection is reported with an exception carrying
     * the full result.
     */
    fun onResult(result: SyncResult) {
        when (result) {
            is SyncResult.Installed -> warmup.onModelChanged()
            is SyncResult.Rejected -> reporter.report(
                result.failure.toError(),
                ModelRejectedException(result),
            )
            else -> Unit
        }
    }
}
