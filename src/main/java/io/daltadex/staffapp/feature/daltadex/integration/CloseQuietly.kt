package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError

/**
 * Закрывает экземпляр распознавателя, если он есть; падение при закрытии передаётся репортеру как
 * [DaltadexError.EngineCrashed].
 */
internal fun closeQuietly(recognizer: VisualDigitRecognizer?, reporter: DaltadexErrorReporter) {
    if (recognizer == null) return
    try {
        // Failures are reported, not rethrown, so callers still clear the instance and reset their
        // state.
        recognizer.close()
    } catch (e: Exception) {
        reporter.report(DaltadexError.EngineCrashed, e)
    }
}
