/*
 * Draws a full-screen search overlay in Compose on top of a camera preview that the host supplies
 * as a slot. Everything shown comes from one SearchUiState, and every tap, toggle or selection is
 * reported back through SearchScreenActions. DaltadexSearchScreen stacks its layers inside one Box
 * in this order: preview, frame overlay, top controls and banners, the bottom hint, selection and
 * results area, phase overlays, then onboarding. Because later children of a Box draw above
 * earlier ones, each layer can cover the ones before it. KeepScreenOn ties the view's
 * keep-screen-on flag to state.keepScreenOn for as long as the screen stays composed.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.search.ui.HintPlacement
import io.daltadex.staffapp.feature.daltadex.search.ui.HintUi
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchPhase
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchScreenActions
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiState
import io.daltadex.staffapp.feature.daltadex.search.ui.SelectionUi
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * Full-screen in-viewfinder search surface.
 *
 * The host provides the live camera preview as a composable slot; this screen draws the
 * overlay on top of it. All search state lives in [SearchUiState].
 */
@Composable
public fun DaltadexSearchScreen(
    state: SearchUiState,
    actions: SearchScreenActions,
    preview: @Composable (Modifier, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sits outside the theme because it only sets a view flag and draws nothing. When the screen
    // leaves composition, the flag is set back to false.
    KeepScreenOn(state.keepScreenOn)
    DaltadexCameraTheme {
        Box(
            modifier
                .fillMaxSize()
                .background(DaltadexColors.background),
        ) {
            // Resolved before the preview slot is called, so the semantics block only captures a
            // ready string. The host's preview gets an accessibility label without having to know
            // the text.
            val previewDescription = resolve(UiText(UiMessage.A11Y_PREVIEW))
            // The slot receives a full-size modifier that already carries the description, plus
            // previewFrozen as its Boolean. The host decides how a frozen preview looks.
            preview(
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = previewDescription },
                state.previewFrozen,
            )

            // Viewport size changes are forwarded with a fixed false as the third argument. Taps
            // and track selections are passed straight through to the actions.
            FrameOverlay(
                frames = state.frames,
                onViewport = { w, h -> actions.onViewportChanged(w, h, false) },
                onTap = actions::onTap,
                onSelect = actions::selectTrack,
            )

            // The order of these calls is the drawing order. PhaseLayer paints over both control
            // areas, and onboarding, added last, paints over everything.
            TopArea(state, actions)
            BottomArea(state, actions)
            PhaseLayer(state, actions)

            // Onboarding is drawn only while state.onboarding is non-null. Next and skip go to
            // separate actions.
            state.onboarding?.let {
                OnboardingOverlay(
                    onboarding = it,
                    onNext = actions::onboardingNext,
                    onSkip = actions::completeOnboarding,
                )
            }
        }
    }
}

/** The top row: back on the leading edge, help, torch and pause on the trailing edge; banners below. */
@Composable
private fun TopArea(state: SearchUiState, actions: SearchScreenActions) {
    // statusBarsPadding keeps the control row clear of the system status bar.
    Column(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DaltadexIconButton(
                icon = DaltadexIcons.back,
                description = resolve(UiText(UiMessage.ACTION_BACK)),
                onClick = actions::onBack,
            )
            // The weighted spacer takes all spare width, pushing help, torch and pause to the
            // trailing edge while back stays leading.
            Spacer(Modifier.weight(1f))
            DaltadexIconButton(
                icon = DaltadexIcons.help,
                description = resolve(UiText(UiMessage.ACTION_HELP)),
                onClick = actions::openHelp,
            )
            Spacer(Modifier.width(8.dp))
            // The torch label comes from state. active marks the torch as on, and enabled reflects
            // whether a torch is available at all.
            DaltadexIconButton(
                icon = DaltadexIcons.torch,
                description = resolve(state.torch.label),
                onClick = actions::toggleTorch,
                active = state.torch.enabled,
                enabled = state.torch.available,
            )
            // The pause button exists only when canPause is true. Its icon and label flip with
            // paused: while paused it shows play with the resume label, otherwise pause with the
            // pause label.
            if (state.canPause) {
                Spacer(Modifier.width(8.dp))
                val label = resolve(
                    UiText(if (state.paused) UiMessage.ACTION_RESUME else UiMessage.ACTION_PAUSE),
                )
                DaltadexIconButton(
                    icon = if (state.paused) DaltadexIcons.play else DaltadexIcons.pause,
                    description = label,
                    onClick = actions::togglePause,
                )
            }
        }
        // Banners stack in a fixed order: status text, the no-network warning, the notice, then a
        // top-placed hint. Any that are absent take no space.
        state.statusText?.let {
            Banner(text = resolve(it), modifier = Modifier.padding(top = 8.dp))
        }
        if (state.noNetwork) {
            Banner(
                text = resolve(UiText(UiMessage.NO_NETWORK)),
                modifier = Modifier.padding(top = 8.dp),
                color = DaltadexColors.warning,
            )
        }
        state.notice?.let {
            Banner(text = resolve(it), modifier = Modifier.padding(top = 8.dp))
        }
        // A hint is shown in only one area, chosen by its placement: TOP here, BOTTOM in
        // BottomArea.
        state.hint?.takeIf { it.placement == HintPlacement.TOP }?.let { HintBanner(it, actions) }
    }
}

/** Bottom-aligned hint, "more" indicator, found places, selection card and results panel. */
@Composable
private fun BottomArea(state: SearchUiState, actions: SearchScreenActions) {
    // The Box fills the screen so the inner Column can be aligned to the bottom centre.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) {
            // Only this inner column gets the 8dp side padding. The results panel below it stays
            // full width.
            Column(Modifier.padding(horizontal = 8.dp)) {
                state.hint?.takeIf { it.placement == HintPlacement.BOTTOM }?.let { HintBanner(it, actions) }
                // The "more" text works as a pill button with at least the minimum touch height.
                // It calls togglePanel, the same action as the results panel's own toggle.
                state.moreText?.let { more ->
                    Text(
                        text = resolve(more),
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .heightIn(min = DaltadexDimens.minTouch)
                            .background(DaltadexColors.primary, CircleShape)
                            .clickable(role = Role.Button, onClick = actions::togglePanel)
                            .padding(horizontal = 20.dp, vertical = 13.dp),
                        color = DaltadexColors.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Hidden while a selection exists, because the selection card shows its own
                // placesFound line.
                state.placesFound?.takeIf { state.selection == null }?.let {
                    Banner(text = resolve(it), modifier = Modifier.padding(top = 8.dp))
                }
                state.selection?.let { SelectionCard(it, actions) }
            }
            // The panel is shown only when state.results is non-null. It also receives
            // state.counter, and routes toggling, track selection and show-found back to the
            // actions.
            state.results?.let { panel ->
                ResultsPanel(
                    panel = panel,
                    counter = state.counter,
                    onToggle = actions::togglePanel,
                    onSelect = actions::selectTrack,
                    onShowFound = actions::showFound,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** Warning banner for a hint, with a torch button when the hint offers one. */
@Composable
private fun HintBanner(hint: HintUi, actions: SearchScreenActions) {
    val text = resolve(hint.message)
    // The trailing slot stays null unless hint.torchAction is set. When set, it is a torch button
    // with the fixed turn-on label that calls toggleTorch.
    val trailing: (@Composable () -> Unit)? = if (hint.torchAction) {
        {
            DaltadexIconButton(
                icon = DaltadexIcons.torch,
                description = resolve(UiText(UiMessage.ACTION_TORCH_ON)),
                onClick = actions::toggleTorch,
            )
        }
    } else {
        null
    }
    // Arguments are passed by position, so their order must match Banner's parameter order: text,
    // modifier, icon, colour, trailing.
    Banner(
        text,
        Modifier.padding(top = 8.dp),
        DaltadexIcons.warning,
        DaltadexColors.warning,
        trailing,
    )
}

/** The card for the selected code: number badge, code, place and actions. */
@Composable
private fun SelectionCard(selection: SelectionUi, actions: SearchScreenActions) {
    // Top corners (28dp) are rounder than bottom corners (20dp), giving the card a sheet shape.
    val sheet = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomEnd = 20.dp, bottomStart = 20.dp)
    // Modifier order matters here. Background and border are drawn on the shaped bounds. Height is
    // capped at 440dp, so a taller card scrolls inside the cap instead of growing. The padding
    // applied after verticalScroll sits inside the scrolling content.
    Column(
        Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .heightIn(max = 440.dp)
            .background(DaltadexColors.surface, sheet)
            .border(1.dp, DaltadexColors.outline, sheet)
            .verticalScroll(rememberScrollState())
            .padding(DaltadexDimens.screenPadding, 12.dp)
            // Changes to the card are announced politely.
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // Grab handle (decorative).
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(40.dp, 4.dp)
                .background(DaltadexColors.outline, CircleShape),
        )
        // The badge and its text both switch colours on number == 1: primary with onPrimary for
        // the first, the container pair for any other number.
        Row(
            Modifier.padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Number badge: 1 accented, others muted.
            Box(
                Modifier
                    .size(44.dp)
                    .background(
                        if (selection.number == 1) DaltadexColors.primary
                        else DaltadexColors.primaryContainer,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = selection.number.toString(),
                    color = if (selection.number == 1) DaltadexColors.onPrimary
                    else DaltadexColors.onPrimaryContainer,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.width(12.dp))
            // "Found" pill badge.
            Row(
                Modifier
                    .background(DaltadexColors.primaryContainer, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check icon has no description because the "found" text beside it already
                // states its meaning.
                Icon(
                    DaltadexLineIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = DaltadexColors.onPrimaryContainer,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    resolve(UiText(UiMessage.FOUND_TITLE)),
                    color = DaltadexColors.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The selected code is the one line that is always shown. The place label, places-found
        // line and similar-code warning below it appear only when non-null.
        Text(
            text = resolve(selection.code),
            modifier = Modifier.padding(top = 12.dp),
            color = DaltadexColors.onSurface,
            style = MaterialTheme.typography.headlineMedium,
        )
        selection.placeLabel?.let {
            Text(
                text = resolve(it),
                modifier = Modifier.padding(top = 4.dp),
                color = DaltadexColors.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        selection.placesFound?.let {
            Text(
                text = resolve(it),
                modifier = Modifier.padding(top = 2.dp),
                color = DaltadexColors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A similar-code warning is rendered as a warning banner inside the card, above the
        // actions.
        selection.similarWarning?.let {
            Banner(
                text = resolve(it),
                modifier = Modifier.padding(top = 10.dp),
                icon = DaltadexIcons.warning,
                color = DaltadexColors.warning,
            )
        }
        // Each entry in selection.actions is drawn by ActionColumn and reported through onAction.
        ActionColumn(
            actions = selection.actions,
            onAction = actions::onAction,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
}

/**
 * Chooses a full overlay from state.phase. Initializing, Paused, Error and NotFound each get one,
 * while Searching, Found and Finished add nothing, leaving the live view uncovered. The paused
 * overlay offers resume only when canPause is true, reusing togglePause.
 */
@Composable
private fun PhaseLayer(state: SearchUiState, actions: SearchScreenActions) {
    when (val phase = state.phase) {
        is SearchPhase.Initializing -> InitializingOverlay(phase)
        is SearchPhase.Paused -> PausedOverlay(
            phase = phase,
            canResume = state.canPause,
            onResume = actions::togglePause,
            onAction = actions::onAction,
        )
        is SearchPhase.Error -> ErrorScreen(phase, actions::onAction)
        is SearchPhase.NotFound -> NotFoundScreen(phase, actions::onAction)
        is SearchPhase.Searching, is SearchPhase.Found, is SearchPhase.Finished -> Unit
    }
}

/** Applies [enabled] to the view while composed; clears the flag when it leaves. */
@Composable
private fun KeepScreenOn(enabled: Boolean) {
    // The effect is keyed on both the view and enabled, so a change in either disposes the old
    // effect before the new one runs. For example, true then false: dispose sets the flag false,
    // then the new effect sets it false again. Leaving composition always ends with false.
    val view = LocalView.current
    DisposableEffect(view, enabled) {
        view.keepScreenOn = enabled
        onDispose { view.keepScreenOn = false }
    }
}
