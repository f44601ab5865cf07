package io.daltadex.staffapp.feature.daltadex.camera.android

/**
 * Режим подачи кадров файла.
 *
 * - [REAL_TIME] - кадры выдаются с фактическим интервалом видео, как с живой камеры.
 * - [AS_FAST_AS_POSSIBLE] - кадры подаются без пауз, по одному в полёте.
 */
internal enum class ReplayPacing {
    REAL_TIME,
    /**
     * Only this mode takes and returns the one-frame permit semaphore.
     */
    AS_FAST_AS_POSSIBLE,
}
