package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Diagnostic sink for [DaltadexError]s.
 */
fun interface DaltadexErrorReporter {
    /**
     * @param error detail
     * @param cause technical cause (may be null)
     */
    fun report(error: DaltadexError, cause: Throwable?)

    /** Ошибка без технической причины. */
    fun report(error: DaltadexError) = report(error, null)

    /**
     * Holds no state, so this one shared instance can serve every caller.
     */
    companion object {
        /** Ignores every report. */
        val NONE: DaltadexErrorReporter = DaltadexErrorReporter { _, _ -> }
    }
}
