package io.daltadex.staffapp.feature.daltadex.mps.shell

/**
 * Экраны навигации MPS-шелла.
 */
sealed interface ShellScreen {
    // ── домашний раздел ──
    data object Home : ShellScreen
    // ── раздел «Регулярные поиски» ──
    data object RegularSearch : ShellScreen
    // ── раздел «Переоценка» ──
    data object Revaluation : ShellScreen
    /**
     * These screens take no arguments, so each is a single data object that compares equal to
     * itself and prints its own name.
     */
    data object Assembly : ShellScreen
    data object Inventory : ShellScreen
    data object InventoryControl : ShellScreen
    data object InventoryInterim : ShellScreen
    // ── раздел «Расформировка мест» ──
    data object DisbandRegistry : ShellScreen
    /** Найденные задания сектора. */
    data class Found(
        val sectorId: String,
        val orderIds: List<String>,
    ) : ShellScreen
    // ── раздел «Задания ЦР?» ──
    data object OrderSearch : ShellScreen
    /** Результаты поиска заданий: по запросу или по ячейке. */
    data class OrderResults(
        val query: String,
        val byCell: Boolean,
    ) : ShellScreen
    /** Карточка задания; disband — режим расформировки. */
    data class OrderInfo(
        val orderId: String,
        val disband: Boolean,
    ) : ShellScreen
    /**
     * ProductSection takes no product id. ProductInfo below carries it, and two ProductInfo
     * screens are equal only when productId and fromOrder both match.
     */
    data object ProductSection : ShellScreen
    /** Карточка товара; fromOrder — переход из задания. */
    data class ProductInfo(
        val productId: String,
        val fromOrder: Boolean,
    ) : ShellScreen
}
