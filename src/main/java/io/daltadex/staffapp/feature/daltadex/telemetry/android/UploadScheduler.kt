package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Drives event uploads. Two schedules run side by side:
 *
 *  - a periodic job (`daltadex-telemetry-periodic`) that wakes every N minutes
 *    and sends events to the remote host, and
 *  - a one-shot job (`daltadex-telemetry-now`) that can kick off an upload
 *    sooner.
 *
 * Both require network connectivity, and both run with exponential backoff.
 *
 * Periodic intervals under 15 minutes are raised to 15.
 */
internal class UploadScheduler(context: Context, private val intervalMin: Long) {

    private val workManager = WorkManager.getInstance(context)
    /**
     * Shared by both requests, so neither runs without a connection.
     */
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun schedulePeriodic() {
        val request = PeriodicWorkRequest.Builder(
            TelemetryUploadWorker::class.java,
            intervalMin.coerceAtLeast(MIN_PERIOD_MIN),
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SEC, TimeUnit.SECONDS)
            .build()
        // UPDATE keeps an already-enqueued periodic job and applies the new interval instead of
        // restarting its schedule.
        workManager.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /** Enqueue a one-shot upload. No-op if one is already queued or running. */
    fun uploadSoon() = enqueueOnce(delaySec = 0, policy = ExistingWorkPolicy.KEEP)

    /**
     * Schedules a one-shot pass [delaySec] seconds from now — used when an
     * upload pass asks to be retried after a given delay. Replaces any queued
     * one-shot.
     */
    fun uploadAfter(delaySec: Long) = enqueueOnce(delaySec = delaySec, policy = ExistingWorkPolicy.REPLACE)

    private fun enqueueOnce(delaySec: Long, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequest.Builder(TelemetryUploadWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(delaySec, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SEC, TimeUnit.SECONDS)
            .build()
        workManager.enqueueUniqueWork(ONE_TIME_WORK, policy, request)
    }

    companion object {
        /**
         * These names are the unique-work keys; renaming one leaves work enqueued under the old
         * name.
         */
        const val PERIODIC_WORK = "daltadex-telemetry-periodic"
        const val ONE_TIME_WORK = "daltadex-telemetry-now"
        private const val MIN_PERIOD_MIN = 15L
        private const val BACKOFF_SEC = 30L
    }
}
