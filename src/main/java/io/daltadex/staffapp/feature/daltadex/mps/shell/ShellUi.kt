package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexFonts
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

/**
 * The same shape is shared by background and border so the fill and outline corners line up.
 */
val CardShape = RoundedCornerShape(24.dp)

/** The daltadex eye monogram — outer almond, iris ring, solid central pupil and a small highlight. */
@Composable
fun DaltadexEye(modifier: Modifier = Modifier, color: Color = DaltadexColors.primary) {
    Canvas(modifier) {
        // Radii and stroke scale with width only, so a non-square size stretches the almond while
        // the circles stay round and width-sized.
        val w = size.width
        val h = size.height
        val stroke = w * 0.06f
        val outer = Path().apply {
            moveTo(w * 0.05f, h * 0.5f)
            // At t = 0.5 a quadratic reaches 0.25·start + 0.5·control + 0.25·end. Here that is
            // 0.265h, and 0.735h for the lower curve, so the almond spans about half the height.
            quadraticTo(w * 0.5f, h * 0.03f, w * 0.95f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 0.97f, w * 0.05f, h * 0.5f)
            close()
        }
        drawPath(outer, color, style = Stroke(width = stroke))
        drawCircle(color, radius = w * 0.20f, center = center, style = Stroke(width = stroke))
        drawCircle(color, radius = w * 0.06f, center = center)
        // At 32dp wide the highlight ring has radius about 1.2dp and stroke about 1.5dp. It sits
        // up and to the right of the pupil.
        drawCircle(
            color,
            radius = w * 0.037f,
            center = Offset(w * 0.59f, h * 0.39f),
            style = Stroke(width = stroke * 0.8f),
        )
    }
}

/** Brand lockup: eye monogram next to the app name. */
@Composable
fun BrandRow(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        DaltadexEye(Modifier.size(32.dp, 32.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            stringResource(R.string.shell_brand),
            color = DaltadexColors.primary,
            fontFamily = DaltadexFonts.display,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 20.sp,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * Top app bar carrying the screen title. [onBack] null hides the back button.
 */
@Composable
fun AppBar(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            RoundIcon(
                icon = DaltadexLineIcons.arrowLeft,
                description = stringResource(R.string.shell_back),
                onClick = onBack,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            color = DaltadexColors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        trailing()
    }
}

@Composable
fun RoundIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(Color.Transparent, CircleShape)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, tint = DaltadexColors.onSurface)
    }
}

/** Large page heading. */
@Composable
fun PageTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 16.dp).semantics { heading() },
        color = DaltadexColors.onSurface,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DaltadexFonts.display,
    )
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier.padding(top = 24.dp, bottom = 10.dp).semantics { heading() },
        color = DaltadexColors.onSurfaceMuted,
        style = MaterialTheme.typography.labelMedium,
        letterSpacing = 0.8.sp,
    )
}

/** Rounded card surface with a hairline border; optionally tappable. */
@Composable
fun ShellCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border draws inside the card's bounds, so switching between 1dp and 1.5dp does not shift
    // layout.
    val border = if (selected) {
        BorderStroke(1.5.dp, DaltadexColors.primary)
    } else {
        BorderStroke(1.dp, ShellColors.CardBorder)
    }
    Column(
        modifier
            .background(if (selected) ShellColors.SelectedCard else ShellColors.Card, CardShape)
            .border(border, CardShape)
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier,
            ),
        content = content,
    )
}

/** Tinted rounded tile with a centred line icon. */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    containerColor: Color = DaltadexColors.primaryContainer,
    iconColor: Color = DaltadexColors.onPrimaryContainer,
    size: Dp = 48.dp,
) {
    Box(
        modifier
            .size(size)
            .background(containerColor, RoundedCornerShape(size / 3.4f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so callers that need it announced must label the surrounding
        // element.
        Icon(icon, contentDescription = null, modifier = Modifier.size(size / 2), tint = iconColor)
    }
}

/** Rounded filter chip, with a check mark on the active chip. */
@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .background(if (selected) DaltadexColors.primaryContainer else Color.Transparent, shape)
            .border(
                1.5.dp,
                if (selected) DaltadexColors.primaryContainer else DaltadexColors.outline,
                shape,
            )
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            Icon(
                DaltadexLineIcons.check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DaltadexColors.onPrimaryContainer,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = if (selected) DaltadexColors.onPrimaryContainer else DaltadexColors.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
        )
    }
}

/** Small status pill with a leading dot. */
@Composable
fun StatusChip(text: String) {
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .background(DaltadexColors.primary.copy(alpha = 0.10f), CircleShape)
            .border(1.dp, DaltadexColors.primary.copy(alpha = 0.30f), CircleShape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(DaltadexColors.primary, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = DaltadexColors.onPrimaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun Avatar(initials: String, size: Dp = 40.dp) {
    Box(
        Modifier
            .size(size)
            .background(DaltadexColors.surfaceVariant, CircleShape)
            .border(1.dp, DaltadexColors.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials,
            color = DaltadexColors.onPrimaryContainer,
            fontSize = (size.value * 0.34f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DaltadexFonts.display,
        )
    }
}

/** Display-only switch (no callback) in the app's colours, used by the settings rows. */
@Composable
fun DaltadexSwitch(checked: Boolean) {
    // A null `onCheckedChange` makes this switch non-interactive. The surrounding row's
    // `toggleable` then owns the only touch target and the switch semantics, so there is no second
    // focus stop.
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = DaltadexColors.background,
            checkedTrackColor = DaltadexColors.primary,
            checkedBorderColor = DaltadexColors.primary,
            uncheckedThumbColor = DaltadexColors.onSurfaceMuted,
            uncheckedTrackColor = Color.Transparent,
            uncheckedBorderColor = DaltadexColors.onSurfaceMuted,
        ),
    )
}

/**
 * One settings row: icon + title + optional muted subtitle/value + trailing
 * control (chevron, switch, or nothing). Taps come from the row.
 */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
    checked: Boolean? = null,
    onClick: (() -> Unit)? = null,
) {
    // Padding comes after the click modifiers, so the touch and ripple area includes the padding
    // around the content.
    val rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 64.dp)
        .then(
            when {
                // Both `checked` and `onClick` must be set for the row to act as a switch.
                // `checked` without `onClick` shows a switch but leaves the row inert, and
                // `onClick` alone makes it a plain button.
                checked != null && onClick != null ->
                    Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = { onClick() })
                onClick != null -> Modifier.clickable(role = Role.Button, onClick = onClick)
                else -> Modifier
            },
        )
        .padding(horizontal = 16.dp, vertical = 10.dp)
    Row(
        rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, tint = DaltadexColors.onSurfaceVariant)
        Column(Modifier.weight(1f)) {
            Text(title, color = DaltadexColors.onSurface, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = DaltadexColors.onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (value != null) {
            Text(value, color = DaltadexColors.onSurfaceMuted, style = MaterialTheme.typography.bodyMedium)
        }
        when {
            // A switch wins over the chevron. With neither `checked` nor `onClick` set, nothing
            // trails the row.
            checked != null -> DaltadexSwitch(checked)
            onClick != null -> Icon(DaltadexLineIcons.chevronRight, contentDescription = null, tint = DaltadexColors.onSurfaceMuted)
        }
    }
}

/** Stack of [SettingRow]s separated by 1dp hairlines inside one [ShellCard]. */
@Composable
fun SettingGroup(rows: List<@Composable () -> Unit>) {
    ShellCard(Modifier.fillMaxWidth()) {
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                // The hairline goes only before the second and later rows, so one row has no
                // divider and an empty list gives an empty bordered card.
                Box(Modifier.fillMaxWidth().height(1.dp).background(ShellColors.CardBorder))
            }
            row()
        }
    }
}

/** Status toast with a kind-specific icon and tint, announced politely to accessibility services. */
@Composable
fun ShellToast(text: String, kind: ToastKind, modifier: Modifier = Modifier) {
    // As an expression this `when` must cover every `ToastKind`, so a new kind fails to compile
    // until it gets an icon and tint here.
    val (icon, tint) = when (kind) {
        ToastKind.SUCCESS -> DaltadexLineIcons.check to DaltadexColors.primary
        ToastKind.INFO -> DaltadexLineIcons.cloudOff to DaltadexColors.info
        ToastKind.WARNING -> DaltadexLineIcons.alert to DaltadexColors.warning
        ToastKind.ERROR -> DaltadexLineIcons.alert to DaltadexColors.error
    }
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .background(Color(0xFF1E1E1E), shape)
            .border(1.dp, DaltadexColors.outline, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, containerColor = tint.copy(alpha = 0.14f), iconColor = tint, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Text(text, color = DaltadexColors.onSurface, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Bottom dock carrying the primary search action as a full-width button.
 */
@Composable
fun BottomNav(onSearch: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(ShellColors.Card)
            .navigationBarsPadding()
            .heightIn(min = 80.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        DaltadexButton(
            label = stringResource(R.string.shell_nav_search),
            onClick = onSearch,
            modifier = Modifier.fillMaxWidth(),
            icon = DaltadexLineIcons.scan,
        )
    }
}
