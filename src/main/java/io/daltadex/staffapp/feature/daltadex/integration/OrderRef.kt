/*
 * Order reference where places defaults to one and priority to zero.
 */
package io.daltadex.staffapp.feature.daltadex.integration

data class OrderRef(
    val id: String,
    val number: String,
    val places: Int = 1,
    val priority: Int = 0,
)
