package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * Content for a lazy-list item. The text is resolved from resources during composition, so it
 * follows locale changes.
 */
private val panelEmptyFoundContent: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = UiText(UiMessage.PANEL_EMPTY_FOUND).resolve(),
        color = DaltadexColors.OnSurfaceVariant,
        fontSize = 15.sp,
    )
}
