package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.staffapp.feature.daltadex.integration.ProductRef

/**
 * Выбранная обувь: ref товара + модель, размер и ряд.
 */
data class ShellShoes(
    val ref: ProductRef,
    val model: String,
    val size: String,
    val row: String,
)
