package io.daltadex.staffapp.feature.daltadex.integration.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.MpsNavigation
import io.daltadex.staffapp.feature.daltadex.integration.R
import io.daltadex.staffapp.feature.daltadex.integration.ScreenContext
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.SearchSubject
import io.daltadex.staffapp.feature.daltadex.integration.SmartSearchButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

/** Глиф кнопки умного поиска. */
internal val smartSearchIcon: ImageVector get() = DaltadexLineIcons.scan

/**
 * Кнопка умного поиска для экрана [entry]: видна, только если [DaltadexIntegration.entryPoint]
 * разрешает поиск по [subject]; результат поиска уходит в [onResults] уже как навигация.
 *
 * @param compact только иконка, без подписи.
 */
@Composable
fun SmartSearchButton(
    entry: EntryPoint,
    subject: SearchSubject,
    onResults: (MpsNavigation) -> Unit,
    context: ScreenContext = ScreenContext(),
    compact: Boolean = false,
    integration: DaltadexIntegration,
) {
    val launch = rememberSmartSearch(
        entry = entry,
        subject = subject,
        context = context,
        integration = integration,
        onResult = {},
        onNavigate = onResults,
    ) ?: return
    if (compact) {
        IconButton(onClick = launch) {
            // No content description, so the icon is treated as decorative.
            Icon(
                imageVector = smartSearchIcon,
                contentDescription = null,
            )
        }
    } else {
        // In this variant the text label carries the meaning; the 20dp icon stays decorative.
        Button(onClick = launch) {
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
}

/**
 * Запуск умного поиска с экрана [entry]. Пока экран на виду, распознаватель прогревается.
 * Результат отдаётся в [onResult], затем его маршрут — в [onNavigate].
 *
 * @return запуск поиска или null, когда поиск здесь начать нельзя.
 */
@Composable
fun rememberSmartSearch(
    entry: EntryPoint,
    subject: SearchSubject,
    context: ScreenContext = ScreenContext(),
    integration: DaltadexIntegration,
    onResult: (SearchResult) -> Unit,
    onNavigate: (MpsNavigation) -> Unit,
): (() -> Unit)? {
    // A runtime block (licence, device, model) hides the button as soon as the gate reports it.
    val blocked by integration.gate.blockedReason.collectAsState()
    val button = remember(entry, subject, context, integration, blocked) {
        integration.entryPoint.button(entry, subject, context)
    }
    val launcher = rememberLauncherForActivityResult(DaltadexSearchContract()) { result ->
        // A cancelled search returns null and changes nothing.
        if (result != null) {
            onResult(result)
            onNavigate(integration.router.route(result))
        }
    }
    val visible = button is SmartSearchButton.Visible
    DisposableEffect(integration, visible) {
        if (visible) integration.warmup.retainScreen()
        onDispose { if (visible) integration.warmup.releaseScreen() }
    }
    if (!visible) return null
    return {
        // Each tap asks again, so every search gets its own launch id: the router routes an id once.
        (integration.entryPoint.button(entry, subject, context) as? SmartSearchButton.Visible)
            ?.let { launcher.launch(it.launch) }
    }
}
