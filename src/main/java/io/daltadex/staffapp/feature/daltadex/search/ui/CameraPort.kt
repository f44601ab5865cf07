package io.daltadex.staffapp.feature.daltadex.search.ui

/** Порт камеры экрана поиска: фонарик и перезапуск. */
interface CameraPort {
    /** Есть ли вспышка у привязанной камеры. */
    val hasTorch: Boolean

    /** Включить или выключить фонарик; `false` — запрос не принят (фонарик недоступен). */
    fun setTorch(enabled: Boolean): Boolean

    /** Остановить камеру и запустить её снова. */
    fun restart()
}
