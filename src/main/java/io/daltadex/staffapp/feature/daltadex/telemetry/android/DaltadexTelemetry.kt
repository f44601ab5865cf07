package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import android.os.SystemClock
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import io.daltadex.staffapp.feature.daltadex.telemetry.EngineMonitor
import io.daltadex.staffapp.feature.daltadex.telemetry.EventQueue
import io.daltadex.staffapp.feature.daltadex.telemetry.PerfSampler
import io.daltadex.staffapp.feature.daltadex.telemetry.SessionTelemetry
import io.daltadex.staffapp.feature.daltadex.telemetry.SqlEventQueue
import io.daltadex.staffapp.feature.daltadex.telemetry.TelemetryRecorder
import io.daltadex.staffapp.feature.daltadex.telemetry.TelemetryUploader
import io.daltadex.staffapp.feature.daltadex.telemetry.UploadRun
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Связывает общие части телеметрии (рекордер/сессия/аплоадер) с Android-очередью
 * ([TelemetryStorage] + [SqlEventQueue]), [UploadScheduler] и [AndroidDeviceProbe].
 * Единственный экземпляр регистрируется через [install].
 */
class DaltadexTelemetry private constructor(
    context: Context,
    private val setup: TelemetrySetup,
) {
    /**
     * The application context is held so the singleton never keeps an Activity alive.
     */
    private val appContext = context.applicationContext

    // Single-thread dispatcher keeps queue access off the caller thread.
    private val dispatcher = Executors
        .newSingleThreadExecutor { runnable -> Thread(runnable, THREAD_NAME) }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed recorder job from cancelling the scope. The single thread
     * runs queue writes one at a time.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Storage is opened lazily on first use.
    private val queue: EventQueue by lazy {
        val driver = TelemetryStorage.open(appContext)
        SqlEventQueue(driver, setup.retention)
    }

    internal val scheduler = UploadScheduler(appContext, intervalMin = setup.intervals.uploadIntervalMin.toLong())
    private val recorder = TelemetryRecorder(
        queue = { queue },
        scope = scope,
        onFailure = setup.onFailure,
    )
    private val perf = PerfSampler(
        nowMs = { SystemClock.elapsedRealtime() },
        intervalMs = setup.intervals.perfSampleSec * MS_PER_SECOND,
        device = AndroidDeviceProbe(appContext),
    )
    private val engine = EngineMonitor(perf)
    private val session = SessionTelemetry(
        recorder = recorder,
        environment = setup.environment,
        engine = engine,
        perf = perf,
        onSessionEnded = { scheduler.uploadSoon() },
    )
    private val uploader = TelemetryUploader(
        queue = { queue },
        transport = setup.transport,
        deviceId = setup.deviceId,
    )

    /** Слушатель событий сессии. */
    val sessionListener: SessionEventListener
        get() = session

    /** Оборачивает распознаватель через [EngineMonitor]. */
    fun wrapRecognizer(recognizer: VisualDigitRecognizer): VisualDigitRecognizer =
        engine.wrap(recognizer)

    /**
     * Best-effort error record — exceptions are reported via [TelemetrySetup.onFailure].
     */
    fun recordError(error: DaltadexError) {
        // Only Exception subclasses are caught here. Errors still reach the caller.
        try {
            session.recordError(error)
        } catch (e: Exception) {
            setup.onFailure(e)
        }
    }

    /** Немедленный аплоад в том же процессе. */
    suspend fun uploadNow(): UploadRun = uploader.run()

    companion object {
        private const val THREAD_NAME = "daltadex-telemetry"
        private const val MS_PER_SECOND = 1000L

        // @Volatile makes a new instance visible to threads that call currentOrNull.
        @Volatile
        private var instance: DaltadexTelemetry? = null

        /** Установленный экземпляр или null. */
        fun currentOrNull(): DaltadexTelemetry? = instance

        /**
         * Create and register the singleton, then schedule the periodic upload.
         * The database open is deferred to first use of the queue.
         */
        fun install(context: Context, setup: TelemetrySetup): DaltadexTelemetry {
            val telemetry = DaltadexTelemetry(context, setup)
            // The instance is registered before scheduling, so work started by the scheduler can
            // already find it through currentOrNull.
            instance = telemetry
            telemetry.scheduler.schedulePeriodic()
            return telemetry
        }
    }
}
