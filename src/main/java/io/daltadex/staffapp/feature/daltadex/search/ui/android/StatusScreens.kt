/*
 * Draws the full-screen states of a search flow from SearchPhase values: a spinner while
 * initializing, a scrim overlay while paused, and scrolling panels for not-found and error
 * results. Each public composable only reads its phase, turns UiText into strings with resolve(),
 * and hands button presses back through onResume or onAction, so changing state is left to the
 * caller. NotFoundScreen and ErrorScreen share FullScreenPanel and StatusBadge, and their buttons
 * come from ActionColumn, driven by the phase's own action list. Live regions and heading
 * semantics tell screen readers about message changes and titles.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.SearchPhase
import io.daltadex.staffapp.feature.daltadex.search.ui.UiAction
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * Blocking overlay with a centred spinner and the phase's message over the scrim. It has no
 * buttons and takes no callbacks, so nothing on it can be tapped until the phase changes.
 */
@Composable
fun InitializingOverlay(phase: SearchPhase.Initializing) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DaltadexColors.scrim),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(DaltadexDimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(56.dp),
                strokeWidth = 5.dp,
                color = DaltadexColors.primary,
                trackColor = DaltadexColors.surfaceVariant,
            )
            Spacer(Modifier.height(20.dp))
            // A polite live region makes TalkBack read the new message when the text changes,
            // without cutting off speech already in progress.
            Text(
                text = phase.message.resolve(),
                style = MaterialTheme.typography.titleMedium,
                color = DaltadexColors.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}

/**
 * Overlay for a paused search. A resume button and the Back and Retry buttons are each shown on
 * their own condition, so it can show both sets, only one, or no buttons at all.
 */
@Composable
fun PausedOverlay(
    phase: SearchPhase.Paused,
    canResume: Boolean,
    onResume: () -> Unit,
    onAction: (UiAction) -> Unit
) {
    // When the phase has no message, the composable returns before the Box, so no scrim and no
    // buttons appear, whatever canResume and retryAvailable hold.
    val message = phase.message ?: return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DaltadexColors.scrim),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box aligns to TopStart, but this Column sets its own alignment to BottomCenter, so
        // the message and buttons sit at the bottom, lifted above the navigation bar by
        // navigationBarsPadding.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(DaltadexDimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message.resolve(),
                style = MaterialTheme.typography.titleLarge,
                color = DaltadexColors.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )

            // The resume button always comes before Back and Retry when both show. The pair's
            // order is fixed by the list below and does not come from the phase.
            if (canResume) {
                ActionColumnWithResume(onResume)
            }

            if (phase.retryAvailable) {
                ActionColumn(
                    actions = listOf(UiAction.BACK, UiAction.RETRY),
                    onAction = onAction,
                    buttonModifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Draws a single full-width primary resume button. Its 16dp top padding keeps it apart from the
 * message text above.
 */
@Composable
private fun ActionColumnWithResume(onResume: () -> Unit) {
    DaltadexButton(
        text = UiText(UiMessage.ACTION_RESUME).resolve(),
        onClick = onResume,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        icon = DaltadexIcons.play,
        style = DaltadexButtonStyle.Primary,
    )
}

/**
 * Panel for a search with no match: a badge, a title and subtitle, a card of numbered checklist
 * tips, and then the phase's actions.
 */
@Composable
fun NotFoundScreen(phase: SearchPhase.NotFound, onAction: (UiAction) -> Unit) {
    FullScreenPanel {
        StatusBadge(DaltadexLineIcons.search, DaltadexColors.warning)
        Spacer(Modifier.height(20.dp))
        Text(
            text = UiText(UiMessage.NOT_FOUND_TITLE).resolve(),
            style = MaterialTheme.typography.headlineSmall,
            color = DaltadexColors.onSurface,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = UiText(UiMessage.NOT_FOUND_SUBTITLE).resolve(),
            style = MaterialTheme.typography.bodyLarge,
            color = DaltadexColors.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        TipsCard {
            // Each item is resolved once and used both as the visible text and inside the spoken
            // description. The description's arguments are a 1-based position, the list size, and
            // the text, so the second of three items passes 2, 3 and its text.
            phase.checklist.forEachIndexed { index, item ->
                val resolved = item.resolve()
                val itemDescription = UiText(
                    UiMessage.A11Y_CHECK_ITEM,
                    listOf(index + 1, phase.checklist.size, resolved),
                ).resolve()
                // clearAndSetSemantics replaces the row's child semantics with one node, so
                // TalkBack reads the item as a single phrase instead of icon and text apart. The
                // icon has no description, so it adds nothing to that phrase.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clearAndSetSemantics { contentDescription = itemDescription },
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        imageVector = DaltadexIcons.check,
                        contentDescription = null,
                        tint = DaltadexColors.primary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = resolved,
                        style = MaterialTheme.typography.bodyLarge,
                        color = DaltadexColors.onSurface
                    )
                }
            }
        }
        // The offer text appears only when REGULAR_SEARCH is among the phase actions. This keeps
        // it tied to the matching button that ActionColumn draws from the same list below.
        if (UiAction.REGULAR_SEARCH in phase.actions) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = UiText(UiMessage.REGULAR_SEARCH_OFFER).resolve(),
                style = MaterialTheme.typography.bodyLarge,
                color = DaltadexColors.warning
            )
        }
        Spacer(Modifier.height(24.dp))
        ActionColumn(
            actions = phase.actions,
            onAction = onAction,
            buttonModifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Panel for a failed search. It shows the phase code in a monospace pill, then the phase message
 * as the heading, then the phase's actions.
 */
@Composable
fun ErrorScreen(phase: SearchPhase.Error, onAction: (UiAction) -> Unit) {
    FullScreenPanel {
        StatusBadge(DaltadexIcons.warning, DaltadexColors.error)
        Spacer(Modifier.height(20.dp))
        // The code goes into the ERROR_CODE template as its only argument. Because background
        // comes before padding, the pill colour fills the 12dp by 6dp inset around the text.
        Text(
            text = UiText(UiMessage.ERROR_CODE, listOf(phase.code)).resolve(),
            color = DaltadexColors.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .background(DaltadexColors.surfaceVariant, CircleShape)
                .padding(horizontal = 12.dp, vertical = 6.dp)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = phase.message.resolve(),
            style = MaterialTheme.typography.headlineSmall,
            color = DaltadexColors.onSurface,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(24.dp))
        ActionColumn(
            actions = phase.actions,
            onAction = onAction,
            buttonModifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Scrolling page container shared by the not-found and error screens. It takes up the whole window
 * inside the status bar and navigation bar insets.
 */
@Composable
private fun FullScreenPanel(content: @Composable ColumnScope.() -> Unit) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(DaltadexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // At least as tall as the screen so short content sits at the bottom, yet still scrolls when longer.
        val fillHeight = maxHeight
        // verticalScroll gives its content unbounded height, so fillMaxHeight could not work here.
        // heightIn placed after the scroll sets the measured viewport height as a minimum for the
        // content, and Arrangement.Bottom then pushes children down when they are shorter than
        // that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = fillHeight)
                .padding(DaltadexDimens.screenPadding),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Decorative circle, 88dp across, with a 14% alpha fill and a 70% alpha border in the given
 * colour. It has a null icon description, so screen readers skip it, and each screen's heading
 * carries the meaning.
 */
@Composable
private fun StatusBadge(icon: ImageVector, color: Color) {
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(color.copy(alpha = 0.14f), CircleShape)
            .border(2.dp, color.copy(alpha = 0.70f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(40.dp)
        )
    }
}

/**
 * Card holding the checklist rows. Its background and border share the same 24dp rounded shape so
 * their edges line up, and the padding is applied last so it insets the rows inside the border.
 */
@Composable
private fun TipsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DaltadexColors.surface, RoundedCornerShape(24.dp))
            .border(1.dp, DaltadexColors.outline, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The content lambda runs in this Column's ColumnScope, so the caller's rows stack
        // vertically inside the card.
        content()
    }
}
