package io.daltadex.staffapp.feature.daltadex.telemetry

/** Как закончился прогон, для того, кто его запустил (см. [TelemetryUploader]). */
sealed interface UploadRun {
    /** Очередь пуста: на следующий не планировать. */
    data object Done : UploadRun

    /** Остался хвост: повторить через [afterSec] секунд. `null` — срок не назван. */
    data class Retry(val afterSec: Long? = null) : UploadRun
}
