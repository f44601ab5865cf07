package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget

/** Преобразование субъекта поиска в цели поиска. */
fun SearchSubject.targets(): List<SearchTarget> = when (this) {
    is SearchSubject.Order -> listOf(order.toTarget(priorityIndex = 0))

    // Позиция заказа в списке сектора становится его priorityIndex.
    is SearchSubject.Sector -> orders.mapIndexed { i, order -> order.toTarget(priorityIndex = i) }

    is SearchSubject.Product -> if (product.isShoes && product.article != null) {
        // Регулярный поиск обуви по артикулу.
        listOf(
            SearchTarget(
                id = product.id,
                code = product.article,
                listIndex = 0,
            )
        )
    } else {
        // A non-shoe product, or one without an article, yields no targets.
        emptyList()
    }
}

/**
 * Passes the order's priority through unchanged; places become anticipatedQty.
 */
private fun OrderRef.toTarget(priorityIndex: Int) = SearchTarget(
    id = id,
    code = number,
    priority = priority,
    listIndex = priorityIndex,
    places = places,
)
