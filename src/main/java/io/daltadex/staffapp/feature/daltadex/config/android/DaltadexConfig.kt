package io.daltadex.staffapp.feature.daltadex.config.android

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.staffapp.feature.daltadex.config.ConfigRepository
import io.daltadex.staffapp.feature.daltadex.config.DeviceConfig
import io.daltadex.staffapp.feature.daltadex.config.ModelSync
import io.daltadex.staffapp.feature.daltadex.config.RefreshResult
import io.daltadex.staffapp.feature.daltadex.config.SyncResult

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Подключение конфиг-сервера к приложению.
 *
 * Периодическая синхронизация регистрируется один раз на всё приложение, а вызывающий код
 * сразу получает [repository] без ожидания сети. Действующий конфиг читают через [current].
 */
class DaltadexConfig private constructor(context: Context, private val setup: ConfigSetup) {

    /**
     * The application context avoids holding an Activity for as long as this object lives.
     */
    private val appContext = context.applicationContext

    val repository: ConfigRepository

    init {
        repository = ConfigRepository(
            transport = HttpConfigTransport(setup.baseUrl, setup.token),
            cache = PrefsConfigCache(appContext),
            query = setup.query,
            nowMs = System::currentTimeMillis,
        )
    }

    /** Действующий конфиг из [repository]. */
    fun current(): DeviceConfig = repository.current()

    /**
     * Null without a modelManager; syncNow then refreshes only the config.
     */
    private val modelSync: ModelSync? = setup.modelManager?.let { manager ->
        ModelSync(
            manifests = HttpManifestSource(setup.baseUrl, setup.token),
            // noBackupFilesDir: недокачанные файлы не попадают в резервную копию.
            downloader = RangeDownloader(File(appContext.noBackupFilesDir, "daltadex/downloads")),
            installer = SdkModelInstaller(manager),
            network = AndroidNetworkPolicy(appContext),
            sdkVersion = setup.query().sdkVersion,
        )
    }

    /**
     * Listeners can be added or removed from other threads, or during forEach, without a
     * ConcurrentModificationException.
     */
    private val modelListeners = CopyOnWriteArrayList<(SyncResult) -> Unit>()

    /** Подписка на результат каждой синхронизации модели, включая ожидание сети. */
    fun addModelListener(listener: (SyncResult) -> Unit) {
        modelListeners.add(listener)
    }

    fun removeModelListener(listener: (SyncResult) -> Unit) {
        modelListeners.remove(listener)
    }

    /** Обновляет конфиг и синхронизирует модель прямо сейчас. */
    suspend fun syncNow(force: Boolean = false): RefreshResult {
        // Refresh comes first, so current().model below reflects the new config.
        val config = repository.refresh(force)
        val sync = modelSync ?: return config
        // Only RecognizerException becomes Retry; other exceptions reach the caller.
        val result = try {
            sync.sync(repository.current().model)
        } catch (e: RecognizerException) {
            // Рантайм недоступен — повторим позже.
            SyncResult.Retry(e.message ?: "Runtime Daltadex не подключён")
        }
        // Задача доделает скачивание, когда появится безлимитная сеть.
        if (result is SyncResult.WaitingForUnmetered) scheduleModelDownload()
        // The setup callback runs before the registered listeners.
        setup.onModelResult(result)
        modelListeners.forEach { it(result) }
        // Returns the config result whatever the model outcome.
        return config
    }

    private fun schedule() {
        val request = PeriodicWorkRequestBuilder<ConfigSyncWorker>(
            setup.syncIntervalMin, TimeUnit.MINUTES,
        )
            // Для конфига достаточно любой сети; модель качается отдельной задачей по безлимитной сети.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, an already queued periodic job keeps its schedule, so a changed
        // syncIntervalMin is ignored until that work is cancelled.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private fun scheduleModelDownload() {
        val request = OneTimeWorkRequestBuilder<ConfigSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
            .build()
        // With KEEP, a download job that is already queued keeps its place and this request is
        // dropped.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(MODEL_WORK, ExistingWorkPolicy.KEEP, request)
    }

    companion object {
        const val PERIODIC_WORK = "daltadex-config-sync"
        const val MODEL_WORK = "daltadex-model-download"

        /**
         * Volatile, so currentOrNull on another thread sees the latest install().
         */
        @Volatile private var instance: DaltadexConfig? = null

        /** Повторный вызов не сдвигает период и не ставит вторую такую же задачу (policy = KEEP). */
        fun install(context: Context, setup: ConfigSetup): DaltadexConfig {
            // Each call builds a new instance and replaces the previous one in instance.
            val config = DaltadexConfig(context, setup)
            instance = config
            config.schedule()
            return config
        }

        val currentOrNull: DaltadexConfig?
            get() = instance
    }

}
