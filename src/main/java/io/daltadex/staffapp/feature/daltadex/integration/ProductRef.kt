package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Что о товаре известно **вне распознавания**.
 *
 * - `article` — артикул товара; может отсутствовать.
 * - `isShoes` — товар относится к обуви.
 */
data class ProductRef(
    val id: String,
    val article: String?,
    val isShoes: Boolean,
)
