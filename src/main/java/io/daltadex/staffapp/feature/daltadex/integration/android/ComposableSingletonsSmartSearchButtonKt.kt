package io.daltadex.staffapp.feature.daltadex.integration.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.integration.R

internal object `ComposableSingletons$SmartSearchButtonKt` {

    /**
     * No content description, so the icon is treated as decorative.
     */
    internal val `lambda$-435073938`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = smartSearchIcon,
            contentDescription = null,
        )
    }

    /**
     * In this variant the text label carries the meaning; the 20dp icon stays decorative.
     */
    internal val `lambda$-1626190324`: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = smartSearchIcon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        // 8dp gap between the icon and the label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.daltadex_smart_search),
        )
    }
}
