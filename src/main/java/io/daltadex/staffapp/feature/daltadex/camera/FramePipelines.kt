/*
 * Frame release that reports failures to a callback instead of throwing, plus a default dispatcher
 * that runs one analysis at a time.
 */
package io.daltadex.staffapp.feature.daltadex.camera

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal fun SourceFrame.releaseReporting(onError: (Throwable) -> Unit) =
    try {
        release()
    } catch (e: Exception) {
        // A failed release is reported, not rethrown, so the call returns normally.
        onError(e)
    }

/** Диспетчер по умолчанию: Dispatchers.Default с параллелизмом 1. */
fun defaultAnalysisDispatcher(): CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
