package io.daltadex.staffapp.feature.daltadex.search.ui

/** Порт тактилки. */
interface HapticsPort {
    /** Короткий сигнал «найдено», [durationMs] — длительность вибрации. */
    fun vibrate(durationMs: Long)
}
