/*
 * Builds a SearchSession from an event listener and a function that receives a RecognizerHolder
 * and returns the holder to use.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.RecognizerHolder
import io.daltadex.staffapp.feature.daltadex.search.core.SearchSession
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener

fun interface SearchSessionFactory {
    fun create(listener: SessionEventListener, observe: (RecognizerHolder) -> RecognizerHolder): SearchSession
}
