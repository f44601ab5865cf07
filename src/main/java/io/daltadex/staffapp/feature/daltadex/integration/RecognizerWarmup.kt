package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.PerformanceProfile
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerException
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import io.daltadex.staffapp.feature.daltadex.search.core.RecognizerErrorMapper
import io.daltadex.staffapp.feature.daltadex.search.core.RecognizerHolder
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Прогревает распознаватель, пока его держит экран, и отдаёт тот же экземпляр сессиям поиска.
 * Результат инициализации (поддержка устройства или ошибка) передаётся в [gate].
 *
 * Когда не остаётся ни экранов, ни сессий, экземпляр выгружается спустя [idleUnloadMs];
 * возврат на экран до этого отменяет выгрузку.
 */
internal class RecognizerWarmup(
    private val factory: () -> VisualDigitRecognizer,
    private val scope: CoroutineScope,
    private val gate: DaltadexGate,
    private val recognizerConfig: RecognizerConfig = RecognizerConfig(),
    private val idleUnloadMs: Long = DEFAULT_IDLE_UNLOAD_MS,
    private val reporter: DaltadexErrorReporter = DaltadexErrorReporter.NONE,
) : RecognizerHolder {

    @Volatile private var instance: VisualDigitRecognizer? = null
    private var warmJob: Job? = null
    private var unloadJob: Job? = null

    /** Сколько экранов сейчас держат прогрев. */
    private var screens = 0

    /** Сколько сессий поиска сейчас идёт. */
    private var sessions = 0

    /** Смена модели, ждущая окончания всех сессий. */
    private var modelChanged = false

    /** Текущий экземпляр распознавателя успешно инициализирован. */
    var isWarm: Boolean = false
        private set

    /**
     * Профиль, который выполняет текущий экземпляр, или null, когда экземпляра нет или профиль
     * [PerformanceProfile.OFF].
     */
    val engineProfile: PerformanceProfile?
        get() = instance?.performanceProfile()?.takeIf { it != PerformanceProfile.OFF }

    /**
     * Created lazily on first read; after unload the next read builds a fresh instance through
     * factory.
     */
    override val current: VisualDigitRecognizer
        get() = instance ?: factory().also { instance = it }

    /**
     * Закрывает текущий экземпляр и создаёт новый. Прогрев сбрасывается; инициализацию выполняет
     * вызывающий.
     */
    override fun recreate(): VisualDigitRecognizer {
        // isWarm is reset, so a warm job still running on the old instance sees r !== instance and
        // leaves it false.
        closeQuietly(instance, reporter)
        isWarm = false
        return factory().also { instance = it }
    }

    /** Экран берёт прогрев. Отменяет ожидающую выгрузку. */
    fun retainScreen() {
        screens++
        unloadJob?.cancel()
        // Called on every retain; warm() returns early when already warm or warming, so no second
        // job starts.
        warm()
    }

    /** Экран отпускает прогрев; без экранов и сессий выгрузка планируется по таймеру. */
    fun releaseScreen() {
        screens = maxOf(0, screens - 1)
        onRelease()
    }

    /** Сессия поиска берёт экземпляр (отменяет ожидающую выгрузку). */
    fun retainSession() {
        sessions++
        unloadJob?.cancel()
    }

    /**
     * Сессия отпускает экземпляр. Если ушла последняя сессия и смена модели ждала, применяет её.
     */
    fun releaseSession() {
        // Clamped so an extra release cannot drive the count below zero.
        sessions = maxOf(0, sessions - 1)
        // The pending change runs before onRelease: a shown screen gets a fresh warm instance,
        // otherwise the idle timer starts.
        if (sessions == 0 && modelChanged) onModelChanged()
        onRelease()
    }

    /** Нехватка памяти: выгружает экземпляр сразу, если нет активных сессий. */
    fun trimMemory() {
        // Screens are not checked, so a shown screen loses its instance until the next
        // retainScreen or read of current.
        if (sessions == 0) unload()
    }

    /**
     * Сообщает о смене модели. Пока идут сессии, смена только помечается и применяется после
     * последней из них. Без сессий загруженный или прогреваемый экземпляр выгружается и, если экран
     * на виду, прогревается заново.
     */
    fun onModelChanged() {
        // Во время сессий только помечаем: активная сессия работает со старым экземпляром.
        modelChanged = true
        // The flag stays set; releaseSession applies the change once the count reaches zero.
        if (sessions > 0) return
        modelChanged = false
        // Холодный держатель (нет экземпляра и прогрев не идёт) не трогаем.
        if (instance != null || warmJob?.isActive == true) {
            unload()
            // Прогреваем заново, только если экран всё ещё на виду.
            if (screens > 0) warm()
        }
    }

    private fun warm() {
        // Пропускаем, если уже тёплый или прогрев уже идёт.
        if (isWarm || warmJob?.isActive == true) return
        warmJob = scope.launch {
            try {
                val r = current
                r.initialize(recognizerConfig)
                gate.onDeviceSupport(r.deviceSupport())
                // Тёплый, только если за время инициализации экземпляр не сменился.
                isWarm = r === instance
            } catch (e: RecognizerException) {
                // When the mapper returns null, the failure goes neither to gate nor to reporter,
                // and isWarm stays false.
                RecognizerErrorMapper.map(e)?.let {
                    gate.onError(it)
                    reporter.report(it, e)
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, so cancellation from unload is not reported
                // as a crash.
                throw e
            } catch (e: Exception) {
                // Непредвиденное падение инициализации: сообщаем и выгружаем экземпляр.
                reporter.report(DaltadexError.EngineCrashed, e)
                unload()
            }
        }
    }

    private fun onRelease() {
        if (screens <= 0 && sessions <= 0) {
            // Only one idle timer is kept; each release restarts the full idleUnloadMs wait.
            unloadJob?.cancel()
            // Выгрузка откладывается, чтобы возврат на экран застал тёплый экземпляр.
            unloadJob = scope.launch {
                // retainScreen or retainSession cancel this wait and keep the instance loaded.
                delay(idleUnloadMs)
                unload()
            }
        }
    }

    private fun unload() {
        // Отменяем отложенную выгрузку и идущий прогрев, затем закрываем экземпляр.
        unloadJob?.cancel()
        warmJob?.cancel()
        warmJob = null
        closeQuietly(instance, reporter)
        instance = null
        isWarm = false
    }

    companion object {
        /** Через сколько миллисекунд простоя экземпляр выгружается. */
        const val DEFAULT_IDLE_UNLOAD_MS = 60_000L
    }
}
