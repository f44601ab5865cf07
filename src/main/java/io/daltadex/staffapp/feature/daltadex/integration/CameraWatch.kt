package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.camera.CameraAvailability
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Переводит состояние камеры в паузы, предупреждение о занятости и фатальную деактивацию.
 *
 * Камера отошла - пауза [PauseReason.CAMERA_LOST], камера занята до первых кадров -
 * [onBusy], камеру не открыть - [onFatal], камера открыта - пауза снимается.
 */
class CameraWatch(
    private val pauses: SystemPauses,
    private val onBusy: () -> Unit,
    private val onFatal: () -> Unit,
    private val reporter: DaltadexErrorReporter = DaltadexErrorReporter.NONE,
) {
    /**
     * Starts at OPENING, so an initial OPENING report is dropped.
     */
    private var last = CameraAvailability.OPENING

    /** `volatile`: пишется при каждом кадре, читается при смене состояния камеры. */
    @Volatile
    private var framesSeen = false

    /** Вызывается на каждый кадр. */
    fun onFrame() {
        framesSeen = true
    }

    /** Сбрасывает наблюдение кадров перед новым запуском камеры. */
    fun onCameraStarting() {
        // Without this reset, an IN_USE state after a restart would count as a loss instead of
        // busy.
        framesSeen = false
    }

    fun onAvailability(availability: CameraAvailability) {
        // Repeated reports of the same state are ignored, so each transition reports and pauses
        // once.
        if (availability == last) return
        last = availability
        when (availability) {
            CameraAvailability.OPENING -> Unit
            // Releases only CAMERA_LOST; other pause reasons stay in place.
            CameraAvailability.OPEN -> pauses.release(PauseReason.CAMERA_LOST)

            CameraAvailability.IN_USE ->
                if (framesSeen) {
                    // Кадры уже шли: камеру отобрали во время работы.
                    lost()
                } else {
                    // Кадров ещё не было: камера занята с самого начала.
                    onBusy()
                }

            // DISABLED counts as a loss whether or not frames were seen.
            CameraAvailability.DISABLED -> lost()
            CameraAvailability.FATAL -> {
                // The error is reported before onFatal runs.
                reporter.report(DaltadexError.CameraUnavailable)
                onFatal()
            }
        }
    }

    private fun lost() {
        reporter.report(DaltadexError.CameraInterrupted)
        pauses.hold(PauseReason.CAMERA_LOST)
    }
}
