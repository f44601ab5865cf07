/*
 * Compose building blocks for the search screens: pill-shaped buttons in three styles, a stack of
 * action buttons, a round glass icon button and a floating status banner. ActionColumn orders the
 * given UiAction values, picks one bold main action and renders each action through ActionButton.
 * ActionButton turns the action into a style and a label and hands off to DaltadexButton.
 * DaltadexIconButton forwards its arguments unchanged to DaltadexGlassIconButton. Colours come
 * from DaltadexColors and minimum sizes from DaltadexDimens.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.search.ui.UiAction
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * Base styled buttons. All of them are full-shape pills, use the shared
 * [DaltadexDimens.button] (or [DaltadexDimens.buttonLarge]) height and a
 * 22 dp / 12 dp content padding.
 */

@Composable
fun DaltadexButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: DaltadexButtonStyle = DaltadexButtonStyle.Primary,
    icon: ImageVector? = null,
    large: Boolean = false,
    enabled: Boolean = true,
) {
    // The icon-and-text content is built once and then called inside whichever button branch runs
    // below. The icon has no content description because the text already names the button, and
    // the 10 dp spacer appears only with the icon.
    val label = @Composable {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text = text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
    // heightIn sets only a minimum, so a label that wraps onto several lines can make the button
    // taller than DaltadexDimens.button or buttonLarge. The caller's modifier is kept, with the
    // constraint added after it.
    val sized = modifier.heightIn(min = if (large) DaltadexDimens.buttonLarge else DaltadexDimens.button)
    val padding = PaddingValues(horizontal = 22.dp, vertical = 12.dp)
    // Only Primary sets its own disabled colours, from the surface palette; Tonal and Outlined
    // leave the disabled colours to the ButtonDefaults defaults.
    when (style) {
        DaltadexButtonStyle.Primary -> Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = DaltadexColors.primary,
                contentColor = DaltadexColors.onPrimary,
                disabledContainerColor = DaltadexColors.surfaceVariant,
                disabledContentColor = DaltadexColors.onSurfaceMuted,
            ),
            contentPadding = padding,
            content = { label() },
        )
        DaltadexButtonStyle.Tonal -> Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = DaltadexColors.primaryContainer,
                contentColor = DaltadexColors.onPrimaryContainer,
            ),
            contentPadding = padding,
            content = { label() },
        )
        // The outline is a fixed 1.5 dp stroke in DaltadexColors.outline, drawn around the
        // secondaryButton fill.
        DaltadexButtonStyle.Outlined -> OutlinedButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = DaltadexColors.secondaryButton,
                contentColor = DaltadexColors.onSurface,
            ),
            border = BorderStroke(1.5.dp, DaltadexColors.outline),
            contentPadding = padding,
            content = { label() },
        )
    }
}

/** Actions shown as the bold main button. */
private val PRIMARY_ACTIONS = setOf(
    UiAction.DONE, UiAction.TAKE, UiAction.CONTINUE_SEARCH,
    UiAction.RETRY, UiAction.ALLOW_CAMERA, UiAction.OPEN_SETTINGS,
)

/** A single action rendered through the shared [DaltadexButton]. */
@Composable
fun ActionButton(
    action: UiAction,
    onClick: (UiAction) -> Unit,
    modifier: Modifier = Modifier,
    main: Boolean = action in PRIMARY_ACTIONS,
) {
    // Main action is Primary; other primary actions are Tonal; the rest Outlined.
    val style = when {
        // An explicit main = true wins even for an action outside PRIMARY_ACTIONS, which then gets
        // the Primary style. The parameter's default makes a standalone primary action Primary;
        // ActionColumn passes false for all but one action, which drops the others to Tonal.
        main -> DaltadexButtonStyle.Primary
        action in PRIMARY_ACTIONS -> DaltadexButtonStyle.Tonal
        else -> DaltadexButtonStyle.Outlined
    }
    // The label is resolved through UiText during composition. The click is wrapped so the shared
    // callback receives the action that was pressed.
    DaltadexButton(
        text = UiText(action.label).resolve(),
        onClick = { onClick(action) },
        modifier = modifier,
        style = style,
    )
}

/** Stacked actions with a consistent gap; bold main action last. */
@Composable
fun ActionColumn(
    actions: List<UiAction>,
    onAction: (UiAction) -> Unit,
    modifier: Modifier = Modifier,
    buttonModifier: Modifier = Modifier,
) {
    // sortedBy is stable, so actions outside PRIMARY_ACTIONS keep their given order at the top and
    // primary ones keep theirs at the bottom. For example, [RETRY, X, DONE], with X outside the
    // set, becomes [X, RETRY, DONE].
    val sorted = actions.sortedBy { if (it in PRIMARY_ACTIONS) 1 else 0 }
    // Only the last item can be main, and only if it is primary. In the example, DONE renders
    // Primary, RETRY Tonal and X Outlined. A list with no primary action gives null and all
    // Outlined buttons, and an empty list gives an empty column.
    val main = sorted.lastOrNull()?.takeIf { it in PRIMARY_ACTIONS }
    Column(modifier = modifier) {
        // The top padding applies to every button, the first included, so the column opens with a
        // 10 dp gap. buttonModifier comes first, and fillMaxWidth then stretches each button
        // across the column.
        sorted.forEach { action ->
            ActionButton(
                action = action,
                onClick = onAction,
                modifier = buttonModifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                main = action == main,
            )
        }
    }
}

/**
 * Icon button on a translucent glass surface. [active] fills it with the
 * primary colour, like the main button, so the enabled state is clear.
 */
@Composable
fun DaltadexGlassIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    enabled: Boolean = true,
) {
    // Size, fill and border are chained onto the caller's modifier ahead of IconButton's own, so
    // the circle is at least DaltadexDimens.iconButton wide and high. When active, the border
    // takes the fill colour, so no separate outline ring shows.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .sizeIn(minWidth = DaltadexDimens.iconButton, minHeight = DaltadexDimens.iconButton)
            .background(
                color = if (active) DaltadexColors.primary else DaltadexColors.glass,
                shape = CircleShape,
            )
            .border(
                width = 1.dp,
                color = if (active) DaltadexColors.primary else DaltadexColors.outline,
                shape = CircleShape,
            ),
        enabled = enabled,
    ) {
        // The tint follows the same active switch so the 24 dp icon stays readable on the primary
        // fill. The description is the button's only accessible label.
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(24.dp),
            tint = if (active) DaltadexColors.onPrimary else DaltadexColors.onSurface,
        )
    }
}

/** Alias for [DaltadexGlassIconButton]. */
@Composable
fun DaltadexIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    enabled: Boolean = true,
) = DaltadexGlassIconButton(icon, description, onClick, modifier, active, enabled)

/**
 * Translucent floating banner with an optional icon tinted in [color], announced
 * politely to accessibility services. [trailing] is an optional inline action.
 */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = DaltadexColors.onSurface,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(18.dp)
    // The scrim fill and the border share the 18 dp rounded shape, and the padding sits inside the
    // border. With the default onSurface colour the border is DaltadexColors.outline; any other
    // colour gives a border of that colour at 60% alpha, while the icon and text use it at full
    // strength. The Polite live region lets screen readers announce changed text without cutting
    // off speech already in progress.
    Row(
        modifier = modifier
            .background(DaltadexColors.scrim, shape)
            // Accent-tinted border, but the neutral outline when the banner
            // colour is onSurface.
            .border(
                1.dp,
                if (color == DaltadexColors.onSurface) DaltadexColors.outline
                else color.copy(alpha = 0.6f),
                shape,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description, so accessibility services read
        // only the text.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = color,
            )
            Spacer(Modifier.width(10.dp))
        }
        // weight with fill = false caps the text at the width left after the icon and trailing
        // content, so long text wraps instead of pushing the trailing action out. A short message
        // keeps the banner only as wide as its content.
        Box(modifier = Modifier.weight(1f, fill = false)) {
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The 8 dp gap is added only when there is a trailing slot, so a banner without one ends
        // right at its text.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}
