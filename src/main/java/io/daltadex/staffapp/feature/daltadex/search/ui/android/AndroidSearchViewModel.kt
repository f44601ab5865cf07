package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * The Android entry point for [SearchViewModel]: wraps it in an AndroidX [ViewModel]. This is glue — the
 * [SearchViewModel] is constructed with the ViewModel's own `viewModelScope`.
 */
public class AndroidSearchViewModel(create: (CoroutineScope) -> SearchViewModel) : ViewModel() {
    /** The live search-screen state machine; runs in [viewModelScope]. */
    public val search: SearchViewModel = create(viewModelScope)

    /**
     * The factory calls create once per ViewModel instance with its viewModelScope, so the
     * SearchViewModel's coroutines are cancelled when the AndroidX ViewModel is cleared.
     */
    public companion object {
        /**
         * A ready [ViewModelProvider.Factory] that builds an [AndroidSearchViewModel] bound to
         * [create] (which receives the ViewModel's scope). Pass to `viewModel(factory = …)`.
         */
        public fun factory(create: (CoroutineScope) -> SearchViewModel): ViewModelProvider.Factory =
            viewModelFactory { initializer { AndroidSearchViewModel(create) } }
    }
}
