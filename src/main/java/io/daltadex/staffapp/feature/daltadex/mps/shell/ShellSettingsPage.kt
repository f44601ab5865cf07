/*
 * Draws the settings screen: a fixed profile card, then grouped rows whose switches mirror flags
 * kept in app.settings. Each flag is copied into local Compose state once, when the page first
 * composes. A tap flips that local copy, writes it back to settings and, for most switches, calls
 * nav.reinstall(). The gate's blockedReason flow is collected for the page's lifecycle and shown
 * as a warning under the last group whenever it is non-null. The other rows only display fixed
 * text, open the system display settings or navigate to another shell screen.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.daltadex.sdk.recognizer.DaltadexSdkInfo
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

/**
 * Initials passed to Avatar in the profile card; ProfileRowContent is the only place they are
 * used.
 */
private const val PROFILE_INITIALS: String = "ZR"

/**
 * Страница настроек: карточка профиля и группы строк с переключателями.
 */
@Composable
internal fun SettingsPage(app: MpsShellApp, nav: ShellNav, actions: AppActions) {
    val settings = app.settings
    val ctx = LocalContext.current
    // remember has no keys, so each flag is read from settings only on first composition; a change
    // made to settings elsewhere will not show here until the page leaves composition and is
    // composed again.
    var sound by remember { mutableStateOf(settings.soundEnabled) }
    var fake by remember { mutableStateOf(settings.fakeEngine) }
    var enabled by remember { mutableStateOf(settings.featureEnabled) }
    var server by remember { mutableStateOf(settings.serverConfig) }
    var stale by remember { mutableStateOf(settings.simulateStale) }
    // blockedReason is nullable, and null means no warning text is drawn;
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val blocked by nav.integration.gate.blockedReason.collectAsStateWithLifecycle()

    // statusBarsPadding comes before verticalScroll, so the status bar inset stays fixed outside
    // the scrolling area, while the horizontal and vertical padding added after it scroll with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppBar(title = stringResource(R.string.shell_settings_tab_title), onBack = actions.back)
        Spacer(Modifier.height(8.dp))

        ShellCard(modifier = Modifier.fillMaxWidth()) {
            ProfileRowContent()
        }

        SectionLabel(stringResource(R.string.shell_group_search))
        SettingGroup(
            listOf(
                {
                    // The onClick order is flip local state, store it in settings, then reinstall,
                    // so anything reinstall reads from settings already holds the new value; the
                    // local variable drives the switch's checked state.
                    SettingRow(
                        icon = DaltadexLineIcons.volume,
                        title = stringResource(R.string.shell_sound),
                        subtitle = stringResource(R.string.shell_sound_hint),
                        checked = sound,
                        onClick = {
                            sound = !sound
                            settings.soundEnabled = sound
                            nav.reinstall()
                        },
                    )
                },
            ),
        )

        SectionLabel(stringResource(R.string.shell_group_display))
        SettingGroup(
            listOf(
                {
                    // This row has no checked argument and changes no state;
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext
                    // supplies a context that is not an Activity.
                    SettingRow(
                        icon = DaltadexLineIcons.sun,
                        title = stringResource(R.string.shell_text_size),
                        subtitle = stringResource(R.string.shell_text_size_hint),
                        onClick = {
                            ctx.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        },
                    )
                },
            ),
        )

        SectionLabel(stringResource(R.string.shell_group_data))
        SettingGroup(
            listOf(
                {
                    // The trailing lambda supplies the row's right-hand content; the chip shows a
                    // fixed string resource and is not derived from any sync state.
                    SettingRow(
                        icon = DaltadexLineIcons.cloudDone,
                        title = stringResource(R.string.shell_syncing),
                    ) {
                        MetaChip(stringResource(R.string.shell_sync_status))
                    }
                },
                {
                    // Engine row showing the on-device engine version.
                    SettingRow(
                        DaltadexLineIcons.chip,
                        stringResource(R.string.shell_engine),
                        value = stringResource(R.string.shell_engine_on_device, DaltadexSdkInfo.VERSION)
                    )
                },
            ),
        )

        SectionLabel(stringResource(R.string.shell_group_dev))
        SettingGroup(
            listOf(
                {
                    // Only navigates to ShellScreen.Home through nav.open; no setting is touched
                    // and no reinstall happens.
                    SettingRow(
                        icon = DaltadexLineIcons.list,
                        title = stringResource(R.string.shell_scenarios),
                        subtitle = stringResource(R.string.shell_scenarios_hint),
                        onClick = { nav.open(ShellScreen.Home) },
                    )
                },
                {
                    // Same three-step toggle as the sound row: for example, starting from false,
                    // one tap sets fake and settings.fakeEngine to true, then reinstalls.
                    SettingRow(
                        icon = DaltadexLineIcons.scan,
                        title = stringResource(R.string.shell_engine_fake),
                        subtitle = stringResource(R.string.shell_engine_fake_hint),
                        checked = fake,
                        onClick = {
                            fake = !fake
                            settings.fakeEngine = fake
                            nav.reinstall()
                        },
                    )
                },
                {
                    SettingRow(
                        icon = DaltadexLineIcons.shield,
                        title = stringResource(R.string.shell_feature_enabled),
                        checked = enabled,
                        onClick = {
                            enabled = !enabled
                            settings.featureEnabled = enabled
                            nav.reinstall()
                        },
                    )
                },
                {
                    SettingRow(
                        icon = DaltadexLineIcons.refresh,
                        title = stringResource(R.string.shell_server_config),
                        checked = server,
                        onClick = {
                            server = !server
                            settings.serverConfig = server
                            nav.reinstall()
                        },
                    )
                },
                {
                    // Unlike the other switches on this page, this onClick updates local state and
                    // settings.simulateStale but does not call nav.reinstall().
                    SettingRow(
                        icon = DaltadexLineIcons.alert,
                        title = stringResource(R.string.shell_simulate_stale),
                        checked = stale,
                        onClick = {
                            stale = !stale
                            settings.simulateStale = stale
                        },
                    )
                },
            ),
        )

        // When a reason is present, its name property is formatted into the shell_blocked string
        // and drawn in the warning colour below the developer group.
        blocked?.let {
            Text(
                stringResource(R.string.shell_blocked, it.name),
                color = DaltadexColors.warning,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // Extra bottom space so the last row or warning is not flush with the end of the scroll
        // area.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Profile card: avatar, name, store and readiness chip. The profile values are fixed literals, so
 * every use of this card shows the same profile.
 */
@Composable
private fun ProfileRowContent() {
    // The avatar and spacer take their fixed widths first; the text column then gets whatever
    // width is left in the row.
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(PROFILE_INITIALS, 52.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1.0f) lets the name and store lines expand into the remaining width instead of
        // sizing to their text.
        Column(Modifier.weight(1.0f)) {
            // ShellData.EMPLOYEE_ID is formatted into the shell_profile_name string resource to
            // produce the title line.
            Text(
                stringResource(R.string.shell_profile_name, ShellData.EMPLOYEE_ID),
                color = DaltadexColors.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            // ShellData.STORE_ID is formatted into the store line, which uses the muted colour and
            // smaller style.
            Text(
                stringResource(R.string.shell_profile_store, ShellData.STORE_ID),
                color = DaltadexColors.onSurfaceMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // The readiness chip always shows the shell_status_ready text; no state is consulted.
            StatusChip(stringResource(R.string.shell_status_ready))
        }
    }
}
