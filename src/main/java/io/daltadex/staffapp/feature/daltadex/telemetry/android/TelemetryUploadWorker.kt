package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.daltadex.staffapp.feature.daltadex.telemetry.UploadRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the SDK's upload pass and decides what to do based on its [UploadRun].
 *
 * `Retry` with a delay enqueues a one-shot upload after that delay via
 * `scheduler.uploadAfter`. Any other unfinished pass is retried by WorkManager
 * until [MAX_ATTEMPTS] runs, after which the worker reports success and waits
 * for the next scheduled run.
 */
internal class TelemetryUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // No SDK in this process means there's nothing to upload.
        val t = DaltadexTelemetry.currentOrNull() ?: return Result.success()
        val run = withContext(Dispatchers.IO) { t.uploadNow() }
        return when {
            run == UploadRun.Done -> Result.success()
            // A Retry without afterSec falls through to the attempt-count check below.
            run is UploadRun.Retry && run.afterSec != null -> {
                // One-shot job with an explicit initialDelay; REPLACE drops
                // the other pending one-shot, if any.
                t.scheduler.uploadAfter(run.afterSec)
                // success rather than retry, so WorkManager's backoff doesn't reschedule this run
                // on top of the one-shot.
                Result.success()
            }
            // runAttemptCount starts at 0, so attempts 0–4 retry and the sixth run (count 5) gives
            // up with success.
            runAttemptCount >= MAX_ATTEMPTS -> Result.success()
            else -> Result.retry()
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 5
    }
}
