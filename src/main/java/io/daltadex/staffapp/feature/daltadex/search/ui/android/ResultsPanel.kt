/*
 * Renders the bottom results sheet from a ResultsPanelUi and an optional CounterUi and holds no
 * state of its own. The header row always shows a show/hide toggle that calls onToggle, and the
 * model's expanded flag decides whether the lazy list of found and not-found rows is composed.
 * Rows report a track id through onSelect, while the counter text and the bottom button both call
 * onShowFound, so all state changes and navigation happen in the caller.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.CounterUi
import io.daltadex.staffapp.feature.daltadex.search.ui.ResultItemUi
import io.daltadex.staffapp.feature.daltadex.search.ui.ResultsPanelUi
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * Shared content for the single placeholder item that the lazy list adds only when the found
 * section has no rows; its LazyItemScope receiver lets it be passed straight to item(content =
 * ...).
 */
private val panelEmptyFoundContent: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = UiText(UiMessage.PANEL_EMPTY_FOUND).resolve(),
        color = DaltadexColors.onSurfaceVariant,
        fontSize = 15.sp,
    )
}

@Composable
internal fun ResultsPanel(
    panel: ResultsPanelUi,
    counter: CounterUi?,
    onToggle: () -> Unit,
    onSelect: (Long) -> Unit,
    onShowFound: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background and the 1dp outline use the same 28dp top-corner shape, so the border traces
    // the fill exactly; the caller's modifier is applied outermost.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DaltadexColors.surface, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .border(
                width = 1.dp,
                color = DaltadexColors.outline,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            )
            .padding(horizontal = DaltadexDimens.screenPadding, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counter is shown only when it exists and is enabled; otherwise a weighted Spacer
            // takes its place and keeps the toggle at the right edge. The polite live region lets
            // accessibility services announce counter changes, and because clickable comes before
            // padding, the 12dp padding counts as tap area.
            if (counter != null && counter.enabled) {
                Text(
                    text = counter.text.resolve(),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = DaltadexDimens.minTouch)
                        .clickable(onClick = onShowFound)
                        .padding(vertical = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    fontFamily = DaltadexFonts.display,
                    color = DaltadexColors.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }
            // The label follows panel.expanded: the hide-list text while the list is open and the
            // show-list text while it is closed.
            Text(
                text = UiText(
                    if (panel.expanded) UiMessage.ACTION_HIDE_LIST else UiMessage.ACTION_SHOW_LIST
                ).resolve(),
                modifier = Modifier
                    .heightIn(min = DaltadexDimens.minTouch)
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                color = DaltadexColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        if (panel.expanded) {
            // The list's height is capped at 320dp, so a long result set scrolls inside that
            // height rather than growing the sheet.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                item { SectionTitle(panel.foundTitle) }
                if (panel.found.isEmpty()) item(content = panelEmptyFoundContent)
                // Each key carries a section prefix so one targetId can appear in both lists, e.g.
                // target 42 becomes f-42 here and n-42 below; within one list each targetId must
                // still be unique, because LazyColumn rejects duplicate keys.
                items(items = panel.found, key = { "f-${it.targetId}" }) { item ->
                    ResultRow(item = item, onSelect = onSelect)
                }
                // This title is emitted even when panel.notFound is empty, and unlike the found
                // section it gets no placeholder.
                item { SectionTitle(panel.notFoundTitle) }
                items(items = panel.notFound, key = { "n-${it.targetId}" }) { item ->
                    ResultRow(item = item, onSelect = onSelect)
                }
            }
            // This uses the same condition as the header counter, so the full-width button and the
            // counter text appear together and both call onShowFound.
            if (counter != null && counter.enabled) {
                ActionButtonText(UiText(UiMessage.ACTION_SHOW_FOUND), onShowFound)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: UiText) {
    Text(
        text = text.resolve(),
        modifier = Modifier
            .padding(top = 8.dp, bottom = 4.dp)
            .semantics { heading() },
        color = DaltadexColors.onSurfaceVariant,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun ResultRow(item: ResultItemUi, onSelect: (Long) -> Unit) {
    // trackId is copied to a local so the null check smart-casts it inside the click lambda. A row
    // is clickable only when it has a track id and is not taken; otherwise an empty Modifier
    // leaves it inert. onSelect receives the trackId, not the targetId used for list keys.
    val trackId = item.trackId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DaltadexDimens.minTouch)
            .background(DaltadexColors.surfaceVariant, RoundedCornerShape(16.dp))
            .then(
                if (trackId != null && !item.taken) Modifier.clickable { onSelect(trackId) } else Modifier
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without a number get neither a badge nor the spacer after it. Number 1 is drawn on
        // the filled primary colour and every other number on the container tint.
        if (item.number != null) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        if (item.number == 1) DaltadexColors.primary else DaltadexColors.primaryContainer,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = item.number.toString(),
                    fontFamily = DaltadexFonts.display,
                    color = if (item.number == 1) DaltadexColors.onPrimary else DaltadexColors.onPrimaryContainer,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.code.resolve(),
                color = DaltadexColors.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            item.placesFound?.let { places ->
                Text(text = places.resolve(), color = DaltadexColors.onSurfaceVariant, fontSize = 14.sp)
            }
            item.similarWarning?.let { warning ->
                Text(text = warning.resolve(), color = DaltadexColors.warning, fontSize = 14.sp)
            }
        }
        // The check icon has no content description, so accessibility services read only the taken
        // label beside it.
        if (item.taken) {
            Icon(
                imageVector = DaltadexIcons.check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = DaltadexColors.success,
            )
            Text(text = UiText(UiMessage.PANEL_TAKEN).resolve(), color = DaltadexColors.success, fontSize = 14.sp)
        }
    }
}

@Composable
private fun ActionButtonText(text: UiText, onClick: () -> Unit) {
    // Modifier order matters: the top padding sits outside the background and the tap area, the
    // two minimum heights make the pill at least as tall as the larger of minTouch and button, and
    // the inner 16dp padding falls inside the clickable region.
    Text(
        text = text.resolve(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = DaltadexDimens.minTouch)
            .heightIn(min = DaltadexDimens.button)
            .background(DaltadexColors.primary, CircleShape)
            .clickable(onClick = onClick)
            .padding(16.dp),
        color = DaltadexColors.onPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
