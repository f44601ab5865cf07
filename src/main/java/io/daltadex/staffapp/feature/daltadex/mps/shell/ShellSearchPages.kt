/*
 * Builds the Compose pages of a staff-app shell: order picking by digits, shoe-pair selection, a
 * whole sector, and a list of found orders. Every page is laid out by PageScaffold, with a
 * scrolling body and a fixed dock at the bottom. Three of the pages put a SearchDockButton in the
 * dock. It gets a launcher from rememberSmartSearch and disables itself when none is returned.
 * Order, shoe and sector data comes from ShellData. OrderSearchPage keeps the typed digits, the
 * active filter and the selected ids in remembered state, and recomputes the visible and chosen
 * lists on every recomposition.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.ScreenContext
import io.daltadex.staffapp.feature.daltadex.integration.SearchSubject
import io.daltadex.staffapp.feature.daltadex.integration.android.rememberSmartSearch
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexFonts
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexLineIcons

// --- Вход в поиск (integration-слой) ----------------------------------------
// Без интеграции кнопка явно недоступна.

/** Кнопка поиска в доке: активна только при подключённой интеграции, иначе показывает, что поиск недоступен. */
@Composable
private fun SearchDockButton(
    entry: EntryPoint,
    subject: SearchSubject,
    actions: AppActions,
    text: String,
    enabled: Boolean = true,
    context: ScreenContext = ScreenContext(),
) {
    // A null launcher is treated as search being unavailable, which drives both the enabled flag
    // and the caption below.
    val launch = rememberSmartSearch(
        entry = entry,
        subject = subject,
        onNavigate = actions.onNavigate,
        context = context,
        integration = actions.integration,
        onResult = actions.onResult,
    )
    // The caller's enabled flag can only narrow availability. enabled = true with a null launcher
    // still gives a disabled button.
    val enabledState = enabled && launch != null
    // The caller's text is shown only when a launcher exists; otherwise the unavailable caption
    // replaces it.
    val caption = text.takeIf { launch != null } ?: stringResource(R.string.shell_search_unavailable)
    // With no launcher an empty lambda is passed, and the button is disabled in that case, so it
    // never runs.
    val tap = launch ?: { }
    DaltadexButton(
        icon = DaltadexLineIcons.scan,
        text = caption,
        enabled = enabledState,
        onClick = tap,
        modifier = Modifier.fillMaxWidth(),
    )
}

// --- Каркас страницы (app bar + контент + док) -------------------------------

/** Каркас страницы: app bar, прокручиваемый контент и док снизу. */
@Composable
private fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    dock: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column takes the status-bar inset at the top, and the dock takes the
    // navigation-bar inset at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        AppBar(title = title, onBack = onBack, modifier = Modifier.padding(horizontal = 8.dp))
        // weight(1f) gives the body all height left after the app bar and dock, so only the body
        // scrolls and the dock stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        // The background is applied before navigationBarsPadding, so the dock colour also fills
        // the area under the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DaltadexColors.background)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            content = dock,
        )
    }
}

// --- Экран 1: поиск заказов по цифрам и выбор заказов -------------------------
private const val MAX_DIGITS = 4

/**
 * The state lives in remember, so digits, filter and selection last across recompositions but
 * reset when the page leaves composition.
 */
@Composable
internal fun OrderSearchPage(actions: AppActions) {
    var digits by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(OrderFilter.ALL) }
    // Предвыбран текущий заказ.
    val selected = remember { mutableStateListOf(ShellData.order.id) }

    // The ordering of `orders` is reused for both `visible` and `chosen`, so the cards and the
    // search subject follow the data order, not the tap order.
    val orders = ShellData.orders
    // An order is visible only if its number contains the typed digits as a substring and it
    // passes the filter. Typing "12" keeps both "1203" and "4120", and an empty field filters
    // nothing out by number.
    val visible = orders.filter { order ->
        order.ref.number.contains(digits) && when (filter) {
            OrderFilter.ALL -> true
            OrderFilter.URGENT -> order.urgent
            // The sector filter matches on the order's cell equalling SECTOR_ID.
            OrderFilter.SECTOR -> order.cell == ShellData.SECTOR_ID
        }
    }
    // Selected ids with no matching order in `orders` are silently ignored here, although they
    // still count in the "selected" label.
    val chosen = orders.filter { it.ref.id in selected }.map { it.ref }  // то, что поиск поведёт дальше

    // The dock content is recomposed together with the page, so the subject, entry point and
    // caption follow the current selection.
    PageScaffold(
        title = stringResource(R.string.shell_orders_title),
        onBack = actions.back,
        dock = {
            val batch = chosen.size > 1
            val subject = if (batch) {
                // More than one chosen order is sent as a batch sector under SELECTION_ID with the
                // DISBAND_SECTOR entry. For example, three chosen orders give a Sector subject
                // holding three refs.
                SearchSubject.Sector(sectorId = ShellData.SELECTION_ID, orders = chosen)
            } else {
                // With nothing chosen this falls back to ShellData.order, but the button is then
                // disabled by enabled = chosen.isNotEmpty().
                SearchSubject.Order(chosen.firstOrNull() ?: ShellData.order)
            }
            val entry = if (batch) EntryPoint.DISBAND_SECTOR else EntryPoint.ORDER_SEARCH_CARD
            val caption = if (chosen.isEmpty()) {
                // With an empty selection the caption asks the user to pick orders instead of
                // showing a count.
                stringResource(R.string.shell_search_pick)
            } else {
                // The count fills the format argument, for example "2" when two orders are chosen.
                stringResource(R.string.shell_search_camera, chosen.size)
            }
            SearchDockButton(
                entry = entry,
                subject = subject,
                actions = actions,
                text = caption,
                enabled = chosen.isNotEmpty(),
            )
        },
    ) {
        // The field only reports filtered text back; `digits` is the single source of its value.
        DigitsField(
            value = digits,
            onChange = { digits = it },
        )

        // Horizontal scrolling keeps all three chips reachable on narrow screens.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Changing the filter never touches `selected`, so orders hidden by a filter stay
            // selected and are still passed to search.
            FilterChip(stringResource(R.string.shell_filter_all), filter == OrderFilter.ALL) {
                filter = OrderFilter.ALL
            }
            FilterChip(stringResource(R.string.shell_filter_urgent), filter == OrderFilter.URGENT) {
                filter = OrderFilter.URGENT
            }
            FilterChip(stringResource(R.string.shell_filter_sector, ShellData.SECTOR_ID), filter == OrderFilter.SECTOR) {
                filter = OrderFilter.SECTOR
            }
        }

        // «Выбрать все» добавляет видимые заказы, «очистить» снимает весь выбор.
        val allVisibleChosen = visible.isNotEmpty() && visible.all { it.ref.id in selected }
        // The counter shows the total selection against all orders, not just the visible ones.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.shell_selected, selected.size, orders.size),
                color = DaltadexColors.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // The label flips to "clear" only when every visible order is selected. An empty
            // visible list always shows "select all".
            Text(
                text = stringResource(
                    if (allVisibleChosen) R.string.shell_clear_selection else R.string.shell_select_all,
                ),
                color = DaltadexColors.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clickable(role = Role.Button) {
                        // Clearing removes the whole selection, including orders hidden by the
                        // current filter.
                        if (allVisibleChosen) {
                            selected.clear()
                        } else {
                            // Only missing ids are added. The state list accepts duplicates, and a
                            // duplicate would survive one remove() and break the card toggle.
                            visible.forEach { order -> if (order.ref.id !in selected) selected.add(order.ref.id) }
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 14.dp),
            )
        }

        // The empty message is shown together with the header rows; nothing else is hidden.
        if (visible.isEmpty()) {
            Text(
                text = stringResource(R.string.shell_orders_empty),
                color = DaltadexColors.onSurfaceMuted,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        }

        // isChecked is read in this composition. The click toggles based on it, and the state
        // change triggers a recomposition that refreshes it.
        visible.forEach { order ->
            val isChecked = order.ref.id in selected
            OrderCard(
                order = order,
                selected = isChecked,
                onClick = {
                    if (isChecked) selected.remove(order.ref.id) else selected.add(order.ref.id)
                },
            )
        }
        // This spacer adds extra space after the last card on top of the column's 12 dp spacing.
        Spacer(Modifier.height(4.dp))
    }
}

// Поле ввода цифр: оставляет только цифры, не больше maxDigits.
@Composable
fun DigitsField(
    value: String,
    placeholder: String = stringResource(R.string.shell_orders_placeholder),
    maxDigits: Int = MAX_DIGITS,
    onChange: (String) -> Unit,
) {
    // The same shape is used for the background and the border so their corners match.
    val shape = RoundedCornerShape(16.dp)
    // Non-digits are stripped before truncation. A paste of "12a3-45" becomes "1234" with
    // maxDigits 4, and the field shows it only once the caller writes it back into `value`.
    BasicTextField(
        value = value,
        onValueChange = { raw -> onChange(raw.filter(Char::isDigit).take(maxDigits)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Search,
        ),
        textStyle = TextStyle(
            color = DaltadexColors.onSurface,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DaltadexFonts.display,
            letterSpacing = 2.sp,
        ),
        cursorBrush = SolidColor(DaltadexColors.primary),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .background(ShellColors.Field, shape)
                    .border(
                        width = 1.5.dp,
                        color = if (value.isEmpty()) DaltadexColors.outline else DaltadexColors.primary,
                        shape = shape,
                    )
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative and has no content description.
                Icon(
                    imageVector = DaltadexLineIcons.search,
                    contentDescription = null,
                    tint = DaltadexColors.onSurfaceVariant,
                )
                // The spacer separates the icon from the input area.
                Spacer(Modifier.width(12.dp))
                // The Box stacks the placeholder under the real input so they share one position.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder shows only while `value` is empty and disappears on the
                    // first digit.
                    if (value.isEmpty()) {
                        Text(placeholder, color = DaltadexColors.onSurfaceMuted, style = MaterialTheme.typography.bodyLarge)
                    }
                    // inner() must be called for the editable text and cursor to be drawn at all.
                    inner()
                }
            }
        },
    )
}

/** Карточка заказа: код крупно, ячейка, клиент, места; минимальная высота — 88 dp. */
@Composable
private fun OrderCard(
    order: ShellOrder,
    selected: Boolean,
    onClick: (() -> Unit)?,
) {
    // The card handles the selected styling and the click; a null onClick is passed through
    // unchanged.
    ShellCard(selected = selected, onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The code column has a fixed 96 dp width, so cell, client and places line up across
            // cards whatever the code length.
            Text(
                text = order.code,
                color = if (selected) DaltadexColors.primary else DaltadexColors.onSurface,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = DaltadexFonts.display,
                letterSpacing = 1.sp,
                maxLines = 1,
                modifier = Modifier.width(96.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the details take the width left between the code and the check mark.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = stringResource(R.string.shell_order_cell, order.cell),
                    color = DaltadexColors.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                )
                // Only the client line ellipsizes; the other lines are clipped to one line.
                Text(
                    text = order.client,
                    color = DaltadexColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The places count is passed twice: once to pick the plural form and once as
                    // the format argument.
                    Text(
                        text = pluralStringResource(R.plurals.shell_places, order.ref.places, order.ref.places),
                        color = DaltadexColors.onSurfaceMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The urgent badge and its leading spacer appear only for urgent orders, so
                    // non-urgent rows have no trailing gap.
                    if (order.urgent) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.shell_urgent),
                            color = DaltadexColors.warning,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier
                                .background(DaltadexColors.warning.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // The check mark is shown only on clickable cards. The sector and found pages pass
            // null and get none.
            if (onClick != null) CheckMark(checked = selected)
        }
    }
}

// Галочка выбора.
@Composable
private fun CheckMark(checked: Boolean) {
    // A filled circle marks the checked state and an outlined one the unchecked state. The colours
    // of background and border switch together.
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(if (checked) DaltadexColors.primary else DaltadexColors.background, CircleShape)
            .border(2.dp, if (checked) DaltadexColors.primary else DaltadexColors.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The tick icon is drawn only when checked.
        if (checked) {
            Icon(
                imageVector = DaltadexLineIcons.check,
                contentDescription = null,
                tint = DaltadexColors.onPrimary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

// --- Экран 2: выбор пары обуви для поиска по товару ---------------------------

@Composable
internal fun ShoesPage(actions: AppActions) {
    // The list must be non-empty: first() throws NoSuchElementException otherwise.
    val pairs = ShellData.shoeProducts
    var selected by remember { mutableStateOf(pairs.first()) }

    // The dock always builds a Product subject from the currently selected pair.
    PageScaffold(
        title = stringResource(R.string.shell_shoes_title),
        onBack = actions.back,
        dock = {
            SearchDockButton(
                entry = EntryPoint.PRODUCT_INFO_FROM_SCAN,
                subject = SearchSubject.Product(selected.ref),
                actions = actions,
                text = stringResource(R.string.shell_shoes_action),
            )
        },
    ) {
        Text(
            text = stringResource(R.string.shell_shoes_hint),
            color = DaltadexColors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        pairs.forEach { pair ->
            val isSelected = pair == selected
            // Selection is compared with ==, so two equal pairs would both show as selected.
            ShellCard(selected = isSelected, onClick = { selected = pair }, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 96.dp)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The shoe tile matches the 56 dp size of the sector page tile.
                    IconTile(icon = DaltadexLineIcons.shoe, size = 56.dp)
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(pair.model, color = DaltadexColors.onSurface, style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = stringResource(R.string.shell_shoes_meta, pair.size, pair.row),
                            color = DaltadexColors.onSurfaceMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A null article is shown as an empty string after the label.
                        Text(
                            text = stringResource(R.string.shell_article, pair.ref.article.orEmpty()),
                            color = if (isSelected) DaltadexColors.primary else DaltadexColors.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = DaltadexFonts.display,
                        )
                    }
                    // The check mark always shows here because every pair card is clickable.
                    CheckMark(checked = isSelected)
                }
            }
        }
    }
}

// --- Экран 3: сектор целиком --------------------------------------------------
// «Расформировать» передаёт в поиск все заказы сектора.

@Composable
internal fun SectorPage(actions: AppActions) {
    // Sector ids with no matching shell order are dropped from the display only. The dock below
    // still passes the full ShellData.sectorOrders to search.
    val orders = ShellData.sectorOrders.mapNotNull { ShellData.shellOrder(it.id) }

    // The sector title and the search subject both use SECTOR_ID.
    PageScaffold(
        title = stringResource(R.string.shell_sector_title, ShellData.SECTOR_ID),
        onBack = actions.back,
        dock = {
            SearchDockButton(
                entry = EntryPoint.DISBAND_SECTOR,
                subject = SearchSubject.Sector(sectorId = ShellData.SECTOR_ID, orders = ShellData.sectorOrders),
                actions = actions,
                text = stringResource(R.string.shell_sector_action),
            )
        },
    ) {
        // Card content: grid icon followed by the sector hint text.
        ShellCard(modifier = Modifier.fillMaxWidth()) {
            // The icon and hint sit side by side, vertically centred.
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                IconTile(DaltadexLineIcons.grid, size = 56.dp)
                Spacer(Modifier.width(16.dp))
                Text(
                    stringResource(R.string.shell_sector_hint),
                    color = DaltadexColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        // The mini plan is drawn from a fixed list of four cell codes, not from the orders.
        ShellCard(modifier = Modifier.fillMaxWidth()) {
            // Мини-план сектора.
            val cells = listOf("S-7-1", "S-7-2", "S-7-3", "S-7-4")
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(ShellData.SECTOR_ID, color = DaltadexColors.primary, fontWeight = FontWeight.Bold)
                // Each of the four cell columns gets weight(1f), so they split the row width
                // equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    cells.forEach { code ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                        ) {
                            // Each column has three boxes. Only the middle one, index 1, is
                            // labelled with the cell code.
                            repeat(3) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 88.dp)
                                        .background(DaltadexColors.background, RoundedCornerShape(8.dp))
                                        .border(1.dp, DaltadexColors.outline, RoundedCornerShape(8.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (it == 1) {
                                        Text(code, color = DaltadexColors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The count is of resolved orders, so it can be lower than the number of orders handed to
        // search.
        SectionLabel(stringResource(R.string.shell_sector_orders, orders.size))
        // Cards here are unselected and not clickable.
        orders.forEach { order -> OrderCard(order = order, selected = false, onClick = null) }
    }
}

// --- Экран 4: найденные заказы ------------------------------------------------

@Composable
internal fun FoundPage(orderIds: List<String>, actions: AppActions) {
    // Ids that ShellData cannot resolve are skipped, and duplicates in orderIds produce duplicate
    // cards.
    val orders = orderIds.mapNotNull { ShellData.shellOrder(it) }

    // The dock button only navigates back; this page launches no search.
    PageScaffold(
        title = stringResource(R.string.shell_found_title),
        onBack = actions.back,
        dock = {
            DaltadexButton(
                icon = DaltadexLineIcons.check,
                text = stringResource(R.string.shell_found_done),
                onClick = actions.back,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        // The chip counts resolved orders, not the raw ids passed in.
        StatusChip(stringResource(R.string.shell_found_count, orders.size))
        // Every found order is highlighted as selected, and with a null onClick none of them can
        // be toggled.
        orders.forEach { order -> OrderCard(order = order, selected = true, onClick = null) }
    }
}
