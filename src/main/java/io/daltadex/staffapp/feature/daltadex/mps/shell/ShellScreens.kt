/*
 * Builds the Compose screens of a staff-app shell for order search, disbanding, assembly, product
 * lookup, revaluation and inventory, all over the fixed sample data in ShellData. Screens move
 * forward by calling nav.open with a ShellScreen value, and screens that take parameters read them
 * back from that value. Every search button goes through Search, which tags it with an EntryPoint
 * and a SearchSubject and sends results to nav.onSearch. Local UI state such as queries, sort
 * toggles and the selected sheet product is kept in rememberSaveable, and where it affects search
 * it is passed on inside a ScreenContext.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.OrderRef
import io.daltadex.staffapp.feature.daltadex.integration.ProductRef
import io.daltadex.staffapp.feature.daltadex.integration.ScreenContext
import io.daltadex.staffapp.feature.daltadex.integration.SearchSubject
import io.daltadex.staffapp.feature.daltadex.integration.android.SmartSearchButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexButtonStyle
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors

/**
 * Digit count passed to DigitsField for the product code entry on ProductSectionScreen.
 */
private const val ARTICLE_LENGTH = 3
/**
 * Digit count passed to DigitsField for the order number entry on OrderSearchScreen.
 */
private const val ORDER_NUMBER_LENGTH = 10

/**
 * Single path to SmartSearchButton: results always go to nav.onSearch and the integration always
 * comes from nav. Screens with no extra state get an empty ScreenContext(), and compact is set
 * where the button sits in a card's trailing slot.
 */
@Composable
private fun Search(
    nav: ShellNav,
    entry: EntryPoint,
    subject: SearchSubject,
    context: ScreenContext = ScreenContext(),
    compact: Boolean = false,
) {
    SmartSearchButton(
        entry = entry,
        subject = subject,
        onResults = nav.onSearch,
        context = context,
        compact = compact,
        integration = nav.integration,
    )
}

/**
 * Full-width tonal button used for the main action on a screen; enabled defaults to true.
 */
@Composable
private fun ActionButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    DaltadexButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        style = DaltadexButtonStyle.Tonal,
        enabled = enabled,
    )
}

@Composable
private fun Hint(text: String) {
    Text(text = text, style = MaterialTheme.typography.bodyMedium, color = DaltadexColors.onSurfaceVariant)
}

/**
 * Row inside a ShellCard with the text on the left and optional trailing content, usually a
 * compact search button, on the right. onClick is passed to ShellCard unchanged and is null for
 * cards with no action.
 */
@Composable
private fun ListCard(text: String, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    ShellCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take all width the trailing content leaves, so long names
            // wrap instead of pushing the button off the card.
            Text(
                text = text,
                style = MaterialTheme.typography.bodyLarge,
                color = DaltadexColors.onSurface,
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            )
            trailing()
        }
    }
}

/**
 * Formats the order number and its places count into one card label.
 */
@Composable
private fun orderText(order: OrderRef): String = stringResource(R.string.shell_order_card, order.number, order.places)

/**
 * Picks the shoes or other-product template by isShoes. A null article is formatted as an empty
 * string.
 */
@Composable
fun productText(product: ProductRef): String = stringResource(
    if (product.isShoes) R.string.shell_product_shoes else R.string.shell_product_other,
    product.article ?: "",
)

/**
 * Root menu with two headed groups of buttons. It emits directly into the caller's layout, with no
 * container of its own, so the caller sets the spacing.
 */
@Composable
fun ProcessList(nav: ShellNav) {
    Text(stringResource(R.string.shell_stage_orders), style = MaterialTheme.typography.titleMedium, color = DaltadexColors.onSurface)
    NavButton(R.string.shell_process_order_search) { nav.open(ShellScreen.OrderSearch) }
    NavButton(R.string.shell_process_disband) { nav.open(ShellScreen.DisbandRegistry) }
    Text(stringResource(R.string.shell_stage_shoes), style = MaterialTheme.typography.titleMedium, color = DaltadexColors.onSurface)
    NavButton(R.string.shell_process_assembly) { nav.open(ShellScreen.Assembly) }
    NavButton(R.string.shell_process_product) { nav.open(ShellScreen.ProductSection) }
    NavButton(R.string.shell_process_revaluation) { nav.open(ShellScreen.Revaluation) }
    NavButton(R.string.shell_process_inventory) { nav.open(ShellScreen.Inventory) }
}

/**
 * The query is only entered here, and OrderResultsScreen does the matching. Find stays disabled
 * while the query is empty.
 */
@Composable
fun OrderSearchScreen(nav: ShellNav) {
    var query by rememberSaveable { mutableStateOf("") }
    Hint(stringResource(R.string.shell_order_search_hint))
    DigitsField(query, stringResource(R.string.shell_order_number_placeholder), ORDER_NUMBER_LENGTH) { query = it }
    ActionButton(stringResource(R.string.shell_find), query.isNotEmpty()) {
        nav.open(ShellScreen.OrderResults(query, byCell = false))
    }
    // Stands in for a cell scan by opening results for the fixed ShellData.CELL_ID with byCell =
    // true.
    ActionButton(stringResource(R.string.shell_scan_cell, ShellData.CELL_ID)) {
        nav.open(ShellScreen.OrderResults(ShellData.CELL_ID, byCell = true))
    }
}

@Composable
fun OrderResultsScreen(screen: ShellScreen.OrderResults, nav: ShellNav) {
    // Cell searches need an exact cell match. Number searches match by suffix, so the query "42"
    // finds every order whose number ends in "42".
    val found = ShellData.orders
        .filter { if (screen.byCell) it.cell == screen.query else it.ref.number.endsWith(screen.query) }
        .map { it.ref }
    Hint(
        if (screen.byCell) stringResource(R.string.shell_results_by_cell, screen.query)
        else stringResource(R.string.shell_results_by_number, screen.query),
    )
    // Only the hint marks the empty case; the loop below then draws nothing.
    if (found.isEmpty()) Hint(stringResource(R.string.shell_orders_empty))
    found.forEach { order ->
        ListCard(text = orderText(order), onClick = { nav.open(ShellScreen.OrderInfo(order.id, disband = false)) }) {
            Search(nav, EntryPoint.ORDER_SEARCH_CARD, SearchSubject.Order(order), compact = true)
        }
    }
}

@Composable
fun OrderInfoScreen(screen: ShellScreen.OrderInfo, nav: ShellNav) {
    // An id that ShellData cannot resolve leaves the screen empty.
    val order = ShellData.orderById(screen.orderId) ?: return
    ListCard(orderText(order))
    // The disband flag picks the entry point and also hides the product section below.
    Search(
        nav,
        if (screen.disband) EntryPoint.DISBAND_ORDER_INFO else EntryPoint.ORDER_INFO,
        SearchSubject.Order(order),
    )
    if (!screen.disband) {
        Text(stringResource(R.string.shell_order_products), style = MaterialTheme.typography.titleMedium, color = DaltadexColors.onSurface)
        // Product rows open ProductInfo with fromOrder = true, which selects the from-order hint
        // and entry point there.
        ShellData.orderProducts.forEach { product ->
            ListCard(productText(product), onClick = { nav.open(ShellScreen.ProductInfo(product.id, fromOrder = true)) })
        }
    }
}

@Composable
fun DisbandRegistryScreen(nav: ShellNav) {
    // The sort choice is saved, and the context is rebuilt on each composition, so every search
    // here sees the current registrySortedBySector.
    var bySector by rememberSaveable { mutableStateOf(false) }
    val context = ScreenContext(registrySortedBySector = bySector)
    Hint(stringResource(R.string.shell_disband_tab))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both chips show one boolean, so exactly one of them is selected at any time.
        FilterChip(stringResource(R.string.shell_sort_by_time), !bySector) { bySector = false }
        FilterChip(stringResource(R.string.shell_sort_by_sectors), bySector) { bySector = true }
    }
    if (bySector) {
        // Each sector entry is split into its name and its orders. The header shows the order
        // count, and the sector-level search gets the whole group.
        ShellData.sectors.forEach { (sector, orders) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.shell_sector, sector, orders.size),
                    style = MaterialTheme.typography.titleMedium,
                    color = DaltadexColors.onSurface,
                    modifier = Modifier.weight(1f),
                )
                Search(nav, EntryPoint.DISBAND_SECTOR, SearchSubject.Sector(sector, orders), context, compact = true)
            }
            orders.forEach { DisbandCard(it, nav, context) }
        }
    } else {
        // Sorting by time shows disbandOrders in the order it is stored.
        ShellData.disbandOrders.forEach { DisbandCard(it, nav, context) }
    }
}

/**
 * Opens OrderInfo with disband = true, so that screen uses the disband entry point and leaves out
 * the product list.
 */
@Composable
private fun DisbandCard(order: OrderRef, nav: ShellNav, context: ScreenContext) {
    ListCard(text = orderText(order), onClick = { nav.open(ShellScreen.OrderInfo(order.id, disband = true)) }) {
        Search(nav, EntryPoint.DISBAND_ORDER_CARD, SearchSubject.Order(order), context, compact = true)
    }
}

@Composable
fun FoundScreen(screen: ShellScreen.Found, nav: ShellNav) {
    Hint(stringResource(R.string.shell_found_pick))
    screen.orderIds.mapNotNull { ShellData.orderById(it) }.forEach { order ->
        ListCard(orderText(order), onClick = { nav.open(ShellScreen.OrderInfo(order.id, disband = true)) })
    }
}

@Composable
fun AssemblyScreen(nav: ShellNav) {
    // Holds the id of the product whose bottom sheet is open, or null when none is open. An id
    // string is stored rather than the product so the value can be saved.
    var sheetProductId by rememberSaveable { mutableStateOf<String?>(null) }
    Hint(stringResource(R.string.shell_assembly_order, ShellData.order.number))

    // While the sheet is open, clearAndSetSemantics hides the list beneath it from accessibility
    // services, so focus stays on the sheet.
    Column(
        modifier = if (sheetProductId != null) Modifier.clearAndSetSemantics {} else Modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShellData.products.forEach { product ->
            ListCard(productText(product), onClick = { sheetProductId = product.id }) {
                Search(nav, EntryPoint.ASSEMBLY_CARD, SearchSubject.Product(product), compact = true)
            }
        }
    }

    // When no product is selected this returns from the composable, which is safe only because
    // this is the last statement. An id that cannot be resolved shows no sheet. Dismissing the
    // sheet sets the id back to null.
    ShellData.productById(sheetProductId ?: return)?.let { product ->
        ModalBottomSheet(onDismissRequest = { sheetProductId = null }, containerColor = ShellColors.Card) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.shell_assembly_sheet), style = MaterialTheme.typography.titleLarge, color = DaltadexColors.onSurface)
                Text(productText(product), style = MaterialTheme.typography.bodyLarge, color = DaltadexColors.onSurfaceVariant)
                Search(nav, EntryPoint.ASSEMBLY_SHEET, SearchSubject.Product(product))
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
fun ProductSectionScreen(nav: ShellNav) {
    var code by rememberSaveable { mutableStateOf("") }
    // Recomputed on each composition by exact equality, so the code must match a whole article.
    // For example, with an article of "123", the code "12" finds nothing and Find stays disabled.
    val match = ShellData.products.firstOrNull { it.article == code }
    Hint(stringResource(R.string.shell_product_section_hint))
    DigitsField(code, stringResource(R.string.shell_product_code_placeholder), ARTICLE_LENGTH) { code = it }
    ActionButton(stringResource(R.string.shell_find), enabled = match != null) {
        match?.let { nav.open(ShellScreen.ProductInfo(it.id, fromOrder = false)) }
    }
    // Two buttons stand in for barcode scans of the sample shoes and bag, skipping the code entry.
    listOf(ShellData.shoes, ShellData.bag).forEach { product ->
        ActionButton(stringResource(R.string.shell_scan_barcode, productText(product))) {
            nav.open(ShellScreen.ProductInfo(product.id, fromOrder = false))
        }
    }
}

@Composable
fun ProductInfoScreen(screen: ShellScreen.ProductInfo, nav: ShellNav) {
    // An unknown id leaves the screen empty.
    val product = ShellData.productById(screen.productId) ?: return
    ListCard(productText(product))
    // The fromOrder flag picks both the path hint and the entry point, so the two ways of arriving
    // are told apart.
    Hint(stringResource(if (screen.fromOrder) R.string.shell_path_from_order else R.string.shell_path_from_section))
    Search(
        nav,
        if (screen.fromOrder) EntryPoint.PRODUCT_INFO_FROM_ORDER else EntryPoint.PRODUCT_INFO_FROM_SCAN,
        SearchSubject.Product(product),
    )
}

@Composable
fun RevaluationScreen(nav: ShellNav) {
    // Three states: null means no group has been chosen yet, true means shoes and false means
    // bags.
    var shoesGroup by rememberSaveable { mutableStateOf<Boolean?>(null) }
    Hint(stringResource(R.string.shell_revaluation_pick))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(stringResource(R.string.shell_group_shoes), shoesGroup == true) { shoesGroup = true }
        FilterChip(stringResource(R.string.shell_group_bags), shoesGroup == false) { shoesGroup = false }
    }
    // Until a group is chosen, the list is not drawn.
    val group = shoesGroup ?: return
    ShellData.products.filter { it.isShoes == group }.forEach { product ->
        ListCard(text = productText(product), trailing = {
            Search(nav, EntryPoint.REVALUATION_CARD, SearchSubject.Product(product), compact = true)
        })
    }
}

@Composable
fun InventoryScreen(nav: ShellNav) {
    Hint(stringResource(R.string.shell_inventory_pick))
    NavButton(R.string.shell_inventory_control) { nav.open(ShellScreen.InventoryControl) }
    NavButton(R.string.shell_inventory_interim) { nav.open(ShellScreen.InventoryInterim) }
}

/**
 * The in-work flag belongs to this screen only. It goes into ScreenContext so the search for the
 * shoes knows whether the item has been taken.
 */
@Composable
fun InventoryControlScreen(nav: ShellNav) {
    var inWork by rememberSaveable { mutableStateOf(false) }
    ListCard(productText(ShellData.shoes))
    TakeInWork(inWork, R.string.shell_take_product, R.string.shell_product_in_work) { inWork = true }
    Search(
        nav,
        EntryPoint.INVENTORY_CONTROL_PRODUCT,
        SearchSubject.Product(ShellData.shoes),
        ScreenContext(inventoryInWork = inWork),
    )
}

@Composable
fun InventoryInterimScreen(nav: ShellNav) {
    var inWork by rememberSaveable { mutableStateOf(false) }
    // One context is built for the zone and shared by every card's search, so all of them see the
    // same in-work state.
    val context = ScreenContext(inventoryInWork = inWork)
    Hint(stringResource(R.string.shell_zone, ShellData.ZONE_ID))
    TakeInWork(inWork, R.string.shell_take_zone, R.string.shell_zone_in_work) { inWork = true }
    ShellData.products.forEach { product ->
        ListCard(text = productText(product), trailing = {
            Search(nav, EntryPoint.INVENTORY_INTERIM_CARD, SearchSubject.Product(product), context, compact = true)
        })
    }
}

/**
 * Shows the take action until inWork is true, then shows the done status instead. action and done
 * are string resource ids. Every caller's onTake only sets the flag to true, so the change goes
 * one way.
 */
@Composable
private fun TakeInWork(inWork: Boolean, action: Int, done: Int, onTake: () -> Unit) {
    if (inWork) {
        Text(stringResource(done), style = MaterialTheme.typography.titleMedium, color = DaltadexColors.primary)
    } else {
        ActionButton(stringResource(action), onClick = onTake)
    }
}
