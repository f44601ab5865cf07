package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

/**
 * Holds content lambdas as single shared instances. None of them captures state, so every caller
 * can be given the same object.
 */
internal object `ComposableSingletons$ShellSearchPagesKt` {
    // Card content: grid icon followed by the sector hint text.
    internal val `lambda$1816989887`: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Spacing: 16 dp padding, a 56 dp tile and a 16 dp gap place the hint text 88 dp from
            // the card edge.
            IconTile(DaltadexLineIcons.grid, size = 56.dp)
            Spacer(Modifier.width(16.dp))
            Text(
                stringResource(R.string.shell_sector_hint),
                color = DaltadexColors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
