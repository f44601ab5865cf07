package io.daltadex.staffapp.feature.daltadex.integration.android

import android.content.ComponentCallbacks2
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import io.daltadex.staffapp.feature.daltadex.integration.AnalysisThrottle
import io.daltadex.staffapp.feature.daltadex.integration.CameraWatch
import io.daltadex.staffapp.feature.daltadex.integration.DevicePolicy
import io.daltadex.staffapp.feature.daltadex.integration.PauseControl
import io.daltadex.staffapp.feature.daltadex.integration.SystemPauses
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexErrorReporter
import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Единый фасад системных условий поиска Daltadex: превращает колбэки [activity] и системные сигналы в паузы [SystemPauses]
 * и настройки [AnalysisThrottle].
 *
 *  - Свёрнутость / блокировка экрана / звонок — через [onBackground] + [onForeground].
 *    Потеря фокуса окна — через [onWindowFocus] ([SystemPauses.overlay]).
 *  - Фактор устройства (батарея/термал/power-save, сеть) — [SystemSignals] → [DevicePolicy]; анонсы пользователю — через [Host].
 *  - Нехватка памяти — [DevicePolicy.onLowMemory] по [onTrimMemory].
 *
 * Причина фоновой паузы — через [backgroundPauseReason]: звонок → [PauseReason.CALL], блокировка экрана → [PauseReason.SCREEN_LOCK],
 * иначе → [PauseReason.BACKGROUND].
 *
 * @param baseline профиль устройства для [AnalysisThrottle].
 * @param targetFps целевой FPS для [AnalysisThrottle]; может быть null. */
class SearchConditions(
    private val activity: ComponentActivity,
    control: PauseControl,
    private val reporter: DaltadexErrorReporter,
    host: Host,
    baseline: DeviceProfile,
    targetFps: Int?,
) {
    /** Обратная связь в консьюмера — тонкий порт, а не отдельные лямбды. */
    interface Host {
        /** Анонс пользователю о режиме экономии от [DevicePolicy]. */
        fun onLowPowerNotice()

        /** Анонс о снижении качества анализа от [AnalysisThrottle]. */
        fun onDegradedNotice()

        /** Смена доступности сети (из [SystemSignals]). */
        fun onNetwork(available: Boolean)

        /** Камера занята (из [CameraWatch]). */
        fun onCameraBusy()

        /** Неустранимая ошибка камеры (из [CameraWatch]). */
        fun onCameraFatal()
    }

    /**
     * Bound to the activity's lifecycleScope, which is cancelled when the activity is destroyed.
     */
    val pauses: SystemPauses = SystemPauses(control, activity.lifecycleScope)

    val throttle: AnalysisThrottle = AnalysisThrottle(baseline, targetFps) { host.onDegradedNotice() }

    /** Фактор камеры: паузы и ошибки камеры (см. [CameraWatch]). */
    val camera: CameraWatch = CameraWatch(pauses, host::onCameraBusy, host::onCameraFatal, reporter)

    /**
     * Declared after pauses and throttle because it takes both. Properties initialise in
     * declaration order, so moving it up would pass nulls.
     */
    private val device = DevicePolicy(pauses, throttle, host::onLowPowerNotice, reporter)

    /**
     * Constructing it registers nothing; receivers attach only in start.
     */
    private val signals = SystemSignals(
        context = activity,
        onPower = device::onPower,
        onNetwork = host::onNetwork,
        onClockChanged = { reporter.report(DaltadexError.ClockChanged, null) },
    )

    /** Подключить системные приёмники. */
    fun start() = signals.start()

    /** Отпустить все системные приёмники. */
    fun stop() = signals.stop()

    /** Уход в фон: пауза по причине из [backgroundPauseReason] (фон / блокировка экрана / звонок). */
    fun onBackground() = pauses.hold(activity.backgroundPauseReason())

    /** Возврат на передний план: снять ТОЛЬКО фоновые причины [BACKGROUND_REASONS], не трогая паузу фокуса окна. */
    fun onForeground() {
        // Each reason is released on its own so the overlay pause from onWindowFocus stays held.
        // All three are released because the state may have changed since onBackground chose one,
        // for example a call that ended while in the background.
        BACKGROUND_REASONS.forEach(pauses::release)
    }

    /** Фокус окна ушёл — включить оверлей-паузу через [SystemPauses.overlay]; вернулся — снять. */
    fun onWindowFocus(hasFocus: Boolean) = pauses.overlay(!hasFocus)

    /** Уровни от TRIM_MEMORY_RUNNING_LOW до TRIM_MEMORY_UI_HIDDEN (не включая) → [DevicePolicy.onLowMemory]. */
    fun onTrimMemory(level: Int) {
        // Only RUNNING_LOW and RUNNING_CRITICAL pass. RUNNING_MODERATE is ignored, and so are
        // UI_HIDDEN and the background levels above it, since the UI is not shown then.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) device.onLowMemory()
    }

    private companion object {
        /** Причины, которые [onForeground] снимает при возврате. */
        val BACKGROUND_REASONS = listOf(
            PauseReason.BACKGROUND,
            PauseReason.SCREEN_LOCK,
            PauseReason.CALL,
        )
    }
}
