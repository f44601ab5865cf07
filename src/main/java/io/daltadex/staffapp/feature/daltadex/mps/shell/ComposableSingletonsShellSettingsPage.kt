package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
 * Each lambda here is built once and reused. The profile values below are fixed literals, so every
 * use of this card shows the same profile.
 */
internal object `ComposableSingletons$ShellSettingsPageKt` {
    // Profile card: avatar, name, store and readiness chip.
    internal val `lambda$615853919`: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar("ZR", 52.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column the width left after the 52 dp avatar and 14 dp
            // gap, so long names wrap instead of widening the row.
            Column(Modifier.weight(1.0f)) {
                // The id is a format argument, so the string resource decides where it appears.
                Text(
                    stringResource(R.string.shell_profile_name, "00001234"),
                    color = DaltadexColors.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    stringResource(R.string.shell_profile_store, "R-DEMO"),
                    color = DaltadexColors.onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                StatusChip(stringResource(R.string.shell_status_ready))
            }
        }
    }

    // Engine row showing the on-device engine version.
    internal val `lambda$2024202544`: @Composable () -> Unit = {
        SettingRow(
            DaltadexLineIcons.chip,
            stringResource(R.string.shell_engine),
            value = stringResource(R.string.shell_engine_on_device, "0.0.1-SNAPSHOT")
        )
    }
}
