package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/** Экран, с которого запускается умный поиск. */
enum class EntryPoint(
    /** Номер шага сценария. */
    val step: String,
    /** Режим поиска. */
    val mode: SearchMode,
    /** Происхождение запроса для [io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest]. */
    val origin: String,
    /** Действие при совпадении. */
    val takeAction: TakeAction = TakeAction.RETURN_TO_SOURCE,
) {
    /**
     * Entries may share a step and mode; origin is what tells them apart.
     */
    ORDER_SEARCH_CARD("2.1", SearchMode.ORDER, "order_search_card"),

    ORDER_INFO("2.1", SearchMode.ORDER, "order_info"),

    DISBAND_SECTOR("3.1", SearchMode.SECTOR, "disband_sector"),

    /**
     * The only entry that opens order info on a match; all others return to the source.
     */
    DISBAND_ORDER_CARD("4.1", SearchMode.ORDER, "disband_order_card", TakeAction.OPEN_ORDER_INFO),

    DISBAND_ORDER_INFO("4.4", SearchMode.ORDER, "disband_order_info"),

    PRODUCT_INFO_FROM_ORDER("6", SearchMode.SHOES, "product_info_order"),

    PRODUCT_INFO_FROM_SCAN("6", SearchMode.SHOES, "product_info_scan"),

    ASSEMBLY_CARD("7", SearchMode.SHOES, "assembly_card"),

    ASSEMBLY_SHEET("7", SearchMode.SHOES, "assembly_sheet"),

    REVALUATION_CARD("8", SearchMode.SHOES, "revaluation_card"),

    INVENTORY_INTERIM_CARD("9.1", SearchMode.SHOES, "inventory_interim_card"),
    /**
     * Only these two inventory entries have requiresInWork set.
     */
    INVENTORY_CONTROL_PRODUCT("9.1", SearchMode.SHOES, "inventory_control_product");

    /** Вход доступен лишь когда инвентаризация в работе. */
    internal val requiresInWork: Boolean
        get() = this == INVENTORY_INTERIM_CARD || this == INVENTORY_CONTROL_PRODUCT

    /** Вход скрыт при сортировке реестра по сектору. */
    internal val hiddenInSectorSort: Boolean get() = this == DISBAND_ORDER_CARD
}
