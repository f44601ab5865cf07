package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * The label is resolved during composition, so it follows the current locale. Color and size are
 * fixed here.
 */
private val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = UiText(UiMessage.ACTION_SKIP).resolve(), color = DaltadexColors.OnSurface, fontSize = 16.sp)
}
