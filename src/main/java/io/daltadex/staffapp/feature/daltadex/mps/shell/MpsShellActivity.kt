/*
 * Hosts the shell: it plays a splash video once, then shows DaltadexApp, which keeps a stack of
 * pages in Compose state. An empty stack shows the home tab with a bottom bar that starts the
 * smart search; otherwise only the top page is drawn. Search results become toasts through
 * toToast, and feature navigation pushes pages. On legacy screens, navigation sets a message and
 * may push a ShellScreen. A toast clears itself after TOAST_MS, and pushing a page also clears it.
 * The integration is held in state, so a reinstall from settings swaps it and every consumer
 * recomposes with the new one.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.MpsNavigation
import io.daltadex.staffapp.feature.daltadex.integration.R as IntegrationR
import io.daltadex.staffapp.feature.daltadex.integration.ScreenContext
import io.daltadex.staffapp.feature.daltadex.integration.SearchOutcome
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.SearchSubject
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexIntegration
import io.daltadex.staffapp.feature.daltadex.integration.android.rememberSmartSearch
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexButton
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexTheme
import kotlinx.coroutines.delay

/**
 * The host activity of the shell. The splash video is a separate screen, so the live app starts
 * only once it finishes.
 */
class MpsShellActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars are transparent with the dark style, so the background colour runs under the
        // system bars; pages and the toast then apply safeDrawingPadding themselves.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        val app = application as MpsShellApp
        setContent {
            DaltadexTheme {
                // Kept with rememberSaveable so a configuration change after the splash does not
                // replay the video.
                var splashShown by rememberSaveable { mutableStateOf(false) }
                Box(Modifier.fillMaxSize().background(DaltadexColors.background)) {
                    if (splashShown) DaltadexApp(app) else SplashVideo(onFinished = { splashShown = true })
                }
            }
        }
    }
}

/**
 * Number of trailing characters of a target code shown in the taken toast, e.g. code "123456789"
 * gives "6789".
 */
private const val ORDER_CODE = 4
private const val TOAST_MS = 4000L

@Composable
fun DaltadexApp(app: MpsShellApp) {
    // The last element is the visible page and an empty list means home; it is held with remember
    // only, so it resets to home when the activity is recreated.
    val stack = remember { mutableStateListOf<Page>() }
    // Starts from the currently installed integration and is replaced when settings call
    // reinstall.
    var integration by remember { mutableStateOf(DaltadexIntegration.current) }
    var toast by remember { mutableStateOf<ToastMessage?>(null) }
    // String resource shown above legacy screens; legacy navigation sets it, and opening a screen
    // or going back clears it.
    var message by remember { mutableStateOf<Int?>(null) }

    // Clearing the toast first stops a toast raised on one page from showing over the next.
    fun push(page: Page) {
        toast = null
        stack += page
    }
    // Guarded so a stray back callback on the home screen does nothing.
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }

    // toToast may return null, which also clears any toast still showing.
    val onResult: (SearchResult) -> Unit = { toast = it.toToast() }
    // These branches add to the stack directly instead of calling push, so a visible toast stays;
    // OpenOrderInfo opens the legacy order info with the disband flag set to true.
    val onNavigate: (MpsNavigation) -> Unit = { nav ->
        when (nav) {
            is MpsNavigation.OpenOrderInfo -> stack += Page.Legacy(ShellScreen.OrderInfo(nav.orderId, true))
            is MpsNavigation.OpenFoundInSector -> stack += Page.Found(nav.orderIds)
            MpsNavigation.TargetsUpdated ->
                toast = ToastMessage(IntegrationR.string.daltadex_targets_updated, ToastKind.WARNING)
            // These leave the shell where it is.
            MpsNavigation.OpenRegularSearch, MpsNavigation.StayOnSource -> Unit
        }
    }
    val showToast: (ToastMessage) -> Unit = { toast = it }
    // Rebuilt on every recomposition, so it always carries the integration currently in state.
    val actions = AppActions(integration, ::push, ::pop, onResult, onNavigate, showToast)

    fun goScreen(target: ShellScreen) { message = null; stack += Page.Legacy(target) }
    // The message is set even when no screen follows, e.g. StayOnSource shows shell_returned and
    // pushes nothing.
    fun onLegacyNavigate(nav: MpsNavigation) {
        message = nav.messageRes()
        nav.screen()?.let { stack += Page.Legacy(it) }
    }
    // reinstall writes the new integration into state, which recomposes this function, so
    // legacyNav, actions and the search all pick it up.
    val legacyNav = ShellNav(
        integration = integration,
        message = message,
        open = ::goScreen,
        onSearch = ::onLegacyNavigate,
        reinstall = { integration = app.reinstall() },
    )

    // Enabled only when a page is open, so back on the home screen falls through to the activity's
    // default handling.
    BackHandler(enabled = stack.isNotEmpty()) {
        message = null
        stack.removeAt(stack.lastIndex)
    }

    // Keyed on the toast, so a new toast restarts the timer: one shown at 0 s and replaced at 2 s
    // stays until 6 s, and setting null cancels the wait.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(TOAST_MS)
            toast = null
        }
    }

    Box(Modifier.fillMaxSize().background(DaltadexColors.background)) {
        when (val page = stack.lastOrNull()) {
            null -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) { HomeTab(actions) }
                // This can yield null, and the bottom bar then shows a warning toast instead of
                // starting a search.
                val search = rememberSmartSearch(
                    entry = EntryPoint.DISBAND_SECTOR,
                    subject = SearchSubject.Sector(
                        sectorId = ShellData.SELECTION_ID,
                        orders = ShellData.orders.map { it.ref },
                    ),
                    context = ScreenContext(),
                    integration = integration,
                    onResult = actions.onResult,
                    onNavigate = actions.onNavigate,
                )
                BottomNav {
                    // Поиск недоступен — показываем предупреждение.
                    if (search != null) search() else actions.toast(
                        ToastMessage(R.string.shell_search_unavailable, ToastKind.WARNING)
                    )
                }
            }
            Page.Orders -> OrderSearchPage(actions)
            Page.Shoes -> ShoesPage(actions)
            Page.Sector -> SectorPage(actions)
            is Page.Found -> FoundPage(page.orderIds, actions)
            Page.Settings -> SettingsPage(app, legacyNav, actions)
            is Page.Legacy -> ShellPage(page.screen, legacyNav, app.settings)
        }

        // The bottom inset is 96 dp on the home screen, where the bottom bar is, and 104 dp on
        // other pages.
        toast?.let { m ->
            ShellToast(
                text = m.resolve(),
                kind = m.kind,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .safeDrawingPadding()
                    .padding(
                        start = 16.dp,
                        end = 16.dp,
                        bottom = if (stack.isEmpty()) 96.dp else 104.dp,
                    ),
            )
        }
    }
}

/**
 * The args are spread as format arguments of the string resource.
 */
@Composable
private fun ToastMessage.resolve(): String = stringResource(text, *args.toTypedArray())

/**
 * Результат поиска → тост. Закрытие без ошибки тостом не подтверждается;
 * ошибка — тост об ошибке.
 */
private fun SearchResult.toToast(): ToastMessage? {
    // Maps each target id to the tail of its code; takeLast returns the whole code when it is
    // shorter than ORDER_CODE.
    val request = launch.request
    val codes = request.targets.associate { it.id to it.code.takeLast(ORDER_CODE) }
    return when (outcome) {
        is SearchOutcome.Taken -> {
            // A taken id that matches no request target produces no toast.
            val code = codes[outcome.targetId] ?: return null
            // Shoes mode uses its own wording for the same code argument.
            val res = if (request.mode == SearchMode.SHOES) R.string.shell_toast_taken_shoes
            else R.string.shell_toast_taken
            ToastMessage(res, ToastKind.SUCCESS, listOf(code))
        }
        is SearchOutcome.ShowFound -> ToastMessage(
            R.string.shell_toast_found,
            ToastKind.SUCCESS,
            listOf(outcome.targetIds.size, request.targets.size),
        )
        // The warning is raised here when the search falls back to regular search.
        SearchOutcome.RegularSearch ->
            ToastMessage(R.string.shell_toast_not_found, ToastKind.WARNING)
        is SearchOutcome.Closed ->
            if (outcome.reason == FinishReason.ERROR)
                // Only an error close raises a toast; any other reason returns null and clears the
                // current one.
                ToastMessage(R.string.shell_toast_error, ToastKind.ERROR) else null
    }
}

/**
 * StayOnSource and TargetsUpdated map to null, so legacy navigation only sets the message for
 * them.
 */
private fun MpsNavigation.screen(): ShellScreen? = when (this) {
    is MpsNavigation.OpenOrderInfo -> ShellScreen.OrderInfo(orderId, true)
    is MpsNavigation.OpenFoundInSector -> ShellScreen.Found(sectorId, orderIds)
    MpsNavigation.OpenRegularSearch -> ShellScreen.RegularSearch
    MpsNavigation.StayOnSource, MpsNavigation.TargetsUpdated -> null
}

/**
 * Only these two cases carry a message; every other navigation clears it.
 */
private fun MpsNavigation.messageRes(): Int? = when (this) {
    MpsNavigation.StayOnSource -> R.string.shell_returned
    MpsNavigation.TargetsUpdated -> IntegrationR.string.daltadex_targets_updated
    else -> null
}

/** Экран оболочки: заголовок, сообщение навигации и содержимое экрана. */
@Composable
private fun ShellPage(screen: ShellScreen, nav: ShellNav, settings: ShellSettings) {
    // The whole screen scrolls, so long legacy screens stay reachable inside the safe drawing
    // area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Marked as a heading for accessibility services.
        Text(
            text = screen.title(),
            style = MaterialTheme.typography.headlineSmall,
            color = DaltadexColors.onSurface,
            modifier = Modifier.semantics { heading() },
        )
        nav.message?.let {
            Text(
                text = stringResource(it),
                style = MaterialTheme.typography.bodyLarge,
                color = DaltadexColors.primary,
            )
        }
        // Screens of each kind receive the shared ShellNav, and those that carry data also get
        // their ShellScreen value.
        when (screen) {
            ShellScreen.Home -> HomeScreen(nav, settings)
            ShellScreen.OrderSearch -> OrderSearchScreen(nav)
            is ShellScreen.OrderResults -> OrderResultsScreen(screen, nav)
            is ShellScreen.OrderInfo -> OrderInfoScreen(screen, nav)
            ShellScreen.DisbandRegistry -> DisbandRegistryScreen(nav)
            is ShellScreen.Found -> FoundScreen(screen, nav)
            ShellScreen.Assembly -> AssemblyScreen(nav)
            ShellScreen.ProductSection -> ProductSectionScreen(nav)
            is ShellScreen.ProductInfo -> ProductInfoScreen(screen, nav)
            ShellScreen.Revaluation -> RevaluationScreen(nav)
            ShellScreen.Inventory -> InventoryScreen(nav)
            ShellScreen.InventoryControl -> InventoryControlScreen(nav)
            ShellScreen.InventoryInterim -> InventoryInterimScreen(nav)
            ShellScreen.RegularSearch ->
                Text(stringResource(R.string.shell_regular_hint), color = DaltadexColors.onSurface)
        }
    }
}

/**
 * OrderInfo picks its title from the disband flag, and Found passes sectorId as a format argument.
 */
@Composable
private fun ShellScreen.title(): String = when (this) {
    ShellScreen.Home -> stringResource(R.string.shell_home_title)
    ShellScreen.OrderSearch -> stringResource(R.string.shell_process_order_search)
    is ShellScreen.OrderResults -> stringResource(R.string.shell_screen_order_results)
    is ShellScreen.OrderInfo -> stringResource(
        if (disband) R.string.shell_screen_disband_order_info else R.string.shell_screen_order_info,
    )
    ShellScreen.DisbandRegistry -> stringResource(R.string.shell_screen_registry)
    is ShellScreen.Found -> stringResource(R.string.shell_screen_found, sectorId)
    ShellScreen.Assembly -> stringResource(R.string.shell_process_assembly)
    ShellScreen.ProductSection -> stringResource(R.string.shell_process_product)
    is ShellScreen.ProductInfo -> stringResource(R.string.shell_screen_product_info)
    ShellScreen.Revaluation -> stringResource(R.string.shell_process_revaluation)
    ShellScreen.Inventory -> stringResource(R.string.shell_process_inventory)
    ShellScreen.InventoryControl -> stringResource(R.string.shell_inventory_control)
    ShellScreen.InventoryInterim -> stringResource(R.string.shell_inventory_interim)
    ShellScreen.RegularSearch -> stringResource(R.string.shell_screen_regular)
}

/**
 * Takes a string resource id and fills the full width.
 */
@Composable
internal fun NavButton(label: Int, onClick: () -> Unit) {
    DaltadexButton(text = stringResource(label), onClick = onClick, modifier = Modifier.fillMaxWidth())
}
