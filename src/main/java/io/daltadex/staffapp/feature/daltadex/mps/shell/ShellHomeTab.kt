/*
 * Builds the shell's home tab. At the top is a header row with the brand, a ready status chip and
 * a settings button. Below it come a context line showing the store id, a greeting title and a
 * grid of action tiles. homeTiles supplies the tile list, HomeTab splits it into rows of
 * TILES_PER_ROW, and HomeTile draws each tile as a clickable ShellCard. All navigation goes
 * through AppActions.open, and the only state kept here is the remembered scroll state.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

/**
 * Both the chunking and the row-padding loop read this, so changing it reflows the grid and keeps
 * tile widths equal; six tiles at 2 give three full rows.
 */
private const val TILES_PER_ROW = 2

@Composable
internal fun HomeTab(actions: AppActions) {
    // Padding is applied after verticalScroll, so it insets the scrolled content and moves with
    // it, while statusBarsPadding stays outside the scroll.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f gives the brand all width left over by the chip and settings icon,
            // pushing those two to the row's end.
            BrandRow(
                modifier = Modifier.weight(1f),
            )
            StatusChip(stringResource(R.string.shell_status_ready))
            Spacer(Modifier.width(4.dp))
            RoundIcon(
                icon = DaltadexLineIcons.tune,
                description = stringResource(R.string.shell_nav_settings),
                onClick = { actions.open(Page.Settings) },
            )
        }
        Spacer(Modifier.height(16.dp))
        // ShellData.STORE_ID is passed as the format argument of the context string resource.
        Text(
            text = stringResource(R.string.shell_home_context, ShellData.STORE_ID),
            color = DaltadexColors.onSurfaceMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        PageTitle(stringResource(R.string.shell_home_greeting))
        // With six tiles this yields three lists of two; with five, the last list would hold one
        // tile.
        homeTiles(actions).chunked(TILES_PER_ROW).forEach { rowTiles ->
            Row(
                modifier =
                    Modifier
                        .height(IntrinsicSize.Min)
                        .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes an equal weighted share, and fillMaxHeight against the row's
                // IntrinsicSize.Min height stretches both cards to the taller one's height when a
                // title wraps.
                rowTiles.forEach { tile ->
                    HomeTile(
                        tile = tile,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }

                // Pad an incomplete last row so tiles keep equal widths
                repeat(TILES_PER_ROW - rowTiles.size) {
                    // With one tile in the last row, repeat runs 2 - 1 = 1 time, so the spacer
                    // takes the second half and the tile stays half width.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Returns a lambda rather than calling open directly, so navigation to the Page.Legacy wrapper
 * happens only on click, not while the tile list is built.
 */
private fun legacyTileAction(
    actions: AppActions,
    screen: ShellScreen,
): () -> Unit = { actions.open(Page.Legacy(screen)) }

/**
 * List order sets grid order. Orders and sector open their own Page entries, and the other four
 * reach ShellScreen values through legacyTileAction. The list is rebuilt on each recomposition of
 * HomeTab.
 */
private fun homeTiles(actions: AppActions): List<Tile> =
    listOf(
        Tile(
            DaltadexLineIcons.box,
            R.string.shell_tile_orders,
            R.string.shell_tile_orders_hint,
            onClick = { actions.open(Page.Orders) },
        ),
        Tile(
            DaltadexLineIcons.grid,
            R.string.shell_tile_sector,
            R.string.shell_tile_sector_hint,
            onClick = { actions.open(Page.Sector) },
        ),
        Tile(
            DaltadexLineIcons.basket,
            R.string.shell_tile_assembly,
            R.string.shell_tile_assembly_hint,
            onClick = legacyTileAction(actions, ShellScreen.Assembly),
        ),
        Tile(
            DaltadexLineIcons.unpack,
            R.string.shell_tile_disband,
            R.string.shell_tile_disband_hint,
            onClick = legacyTileAction(actions, ShellScreen.DisbandRegistry),
        ),
        Tile(
            DaltadexLineIcons.tag,
            R.string.shell_tile_revaluation,
            R.string.shell_tile_revaluation_hint,
            onClick = legacyTileAction(actions, ShellScreen.Revaluation),
        ),
        Tile(
            DaltadexLineIcons.clipboard,
            R.string.shell_tile_inventory,
            R.string.shell_tile_inventory_hint,
            onClick = legacyTileAction(actions, ShellScreen.Inventory),
        ),
    )

@Composable
private fun HomeTile(
    tile: Tile,
    modifier: Modifier,
) {
    // tile.onClick goes straight to the card, so the whole card is the click target.
    ShellCard(
        modifier = modifier,
        onClick = tile.onClick,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            IconTile(tile.icon)
            // Auto hyphenation and paragraph line breaking let long titles split inside words and
            // balance lines in half-width cards.
            Text(
                text = stringResource(tile.title),
                color = DaltadexColors.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(
                    hyphens = Hyphens.Auto,
                    lineBreak = LineBreak.Paragraph,
                ),
            )
            // The hint sits below the title in a smaller muted style.
            Text(
                text = stringResource(tile.hint),
                color = DaltadexColors.onSurfaceMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
