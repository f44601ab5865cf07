package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Порт актуальности цели поиска.
 */
fun interface TargetFreshness {
    /** true — цель ещё актуальна. */
    fun isActual(entry: EntryPoint, targetId: String): Boolean
}
