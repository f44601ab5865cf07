/*
 * Renders the shell Home screen: the process list, then switches that write into ShellSettings,
 * then the gate's blocked reason when there is one. Three switches also call nav.reinstall after
 * writing; the stale-simulation switch only writes.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.daltadex.staffapp.feature.daltadex.integration.HiddenReason

/** Integration-shell Home: the process list plus a settings block. */
@Composable
fun HomeScreen(nav: ShellNav, settings: ShellSettings) {
    ProcessList(nav)
    HorizontalDivider()
    Text(stringResource(R.string.shell_settings_title), style = MaterialTheme.typography.titleMedium)
    // The setting is written before reinstall is called, so anything reinstall reads from settings
    // sees the new value; the next two switches keep this order.
    SettingSwitch(R.string.shell_engine_fake, settings.fakeEngine) {
        settings.fakeEngine = it
        nav.reinstall()
    }
    Text(stringResource(R.string.shell_engine_fake_hint), style = MaterialTheme.typography.bodySmall)
    SettingSwitch(R.string.shell_feature_enabled, settings.featureEnabled) {
        settings.featureEnabled = it
        nav.reinstall()
    }
    SettingSwitch(R.string.shell_server_config, settings.serverConfig) {
        settings.serverConfig = it
        nav.reinstall()
    }
    // Unlike the three switches above, this one does not reinstall; only the setting changes.
    SettingSwitch(R.string.shell_simulate_stale, settings.simulateStale) {
        settings.simulateStale = it
    }
    // Shows the gate's blocked reason, if there is one.
    val blocked: HiddenReason? by nav.integration.gate.blockedReason.collectAsStateWithLifecycle()
    // Nothing is shown while the flow holds null; otherwise the reason's name fills the string
    // resource.
    blocked?.let { Text(stringResource(R.string.shell_blocked, it.name)) }
}

@Composable
fun SettingSwitch(label: Int, initial: Boolean, onChange: (Boolean) -> Unit) {
    // Remembered without a key, so initial is read only on first composition; a later, different
    // initial does not reset the switch.
    var checked by remember { mutableStateOf(initial) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Switch) {
                checked = it
                onChange(it)
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        // With a null handler the Switch only displays state, so the row's toggleable is the
        // single click target and accessibility node, at least 48dp tall.
        Switch(checked = checked, onCheckedChange = null)
    }
}
