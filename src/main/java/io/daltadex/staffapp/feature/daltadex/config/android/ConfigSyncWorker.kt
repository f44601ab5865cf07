package io.daltadex.staffapp.feature.daltadex.config.android

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import io.daltadex.staffapp.feature.daltadex.config.RefreshResult

/**
 * Periodic background sync via WorkManager. A failed refresh is retried
 * until [MAX_ATTEMPTS] runs, then reported as success.
 */
internal class ConfigSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // No config has been initialized yet, so report success so that WorkManager neither
        // retries nor backs off; the next periodic run checks again.
        val config = DaltadexConfig.currentOrNull ?: return Result.success()
        // runAttemptCount starts at 0, so failures on attempts 0, 1 and 2 retry, and a failure on
        // attempt 3 is reported as success.
        return when (config.syncNow()) {
            is RefreshResult.Failed ->
                if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.success()
            else -> Result.success()
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
