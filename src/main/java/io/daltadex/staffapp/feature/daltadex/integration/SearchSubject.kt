package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode

/**
 * Субъект поиска — то, что попадает в поисковую очередь.
 */
sealed interface SearchSubject {
    /**
     * Fixed per subtype. Product reports SHOES whether or not its isShoes is set.
     */
    val mode: SearchMode

    /** Один заказ. */
    data class Order(val order: OrderRef) : SearchSubject {
        override val mode: SearchMode get() = SearchMode.ORDER
    }

    /** Товар: для обуви — регулярный поиск по артикулу. */
    data class Product(val product: ProductRef) : SearchSubject {
        override val mode: SearchMode get() = SearchMode.SHOES
    }

    /** Сектор: целевое = все заказы сектора. */
    data class Sector(val sectorId: String, val orders: List<OrderRef>) : SearchSubject {
        /**
         * Order positions in orders become priorityIndex values in targets().
         */
        override val mode: SearchMode get() = SearchMode.SECTOR
    }
}
