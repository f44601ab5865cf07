/*
 * Three order filter choices: all, urgent, or by sector.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

internal enum class OrderFilter {
    ALL,
    URGENT,
    SECTOR,
}
