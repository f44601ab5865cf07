package io.daltadex.staffapp.feature.daltadex.telemetry

import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.RecognitionResult
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import kotlin.time.TimeSource

/**
 * Сбор сигналов здоровья/перф движка. Декоратор только замеряет и возвращает результат —
 * не поглощает ошибок. Мерит время init ([lastInitMs]) и каждый analyze → перф-сэмплер;
 * после init обновляет [info] и [licenseStatus].
 */
class EngineMonitor(private val perf: PerfSampler) {
    /**
     * Volatile lets readers on other threads see the latest write without locking.
     */
    @Volatile var lastInitMs: Long? = null
        private set

    @Volatile var info: EngineInfo = EngineInfo()
        private set

    @Volatile var licenseStatus: LicenseStatus = LicenseStatus.UNKNOWN
        private set

    /** Обернуть любой [VisualDigitRecognizer]: реализует интерфейс и проксирует каждый вызов. */
    fun wrap(recognizer: VisualDigitRecognizer): VisualDigitRecognizer = Monitored(recognizer)

    private inner class Monitored(
        private val delegate: VisualDigitRecognizer,
    ) : VisualDigitRecognizer by delegate {
        override suspend fun initialize(config: RecognizerConfig) {
            val mark = TimeSource.Monotonic.markNow()
            delegate.initialize(config)
            // This is set only after initialize returns, so a throwing init leaves lastInitMs,
            // info and licenseStatus at their previous values.
            lastInitMs = mark.elapsedNow().inWholeMilliseconds
            // The accelerator is not filled here, so it stays null.
            info = EngineInfo(
                sdkVersion = delegate.sdkVersion(),
                modelVersion = delegate.modelVersion(),
            )
            licenseStatus = delegate.licenseStatus()
        }

        override suspend fun analyze(frame: ImageFrame, options: RecognitionOptions): RecognitionResult {
            val mark = TimeSource.Monotonic.markNow()
            val result = delegate.analyze(frame, options)
            // A throwing analyze skips this sample, so failed calls never reach the perf sampler.
            perf.onAnalyzed(mark.elapsedNow().inWholeMilliseconds)
            return result
        }

        // Остальные методы, включая close(), проксируются в delegate через делегацию интерфейса.
    }
}
