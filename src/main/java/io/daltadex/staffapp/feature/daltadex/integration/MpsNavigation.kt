/*
 * Navigation actions that the outcome router returns; StayOnSource covers duplicate, foreign or
 * unhandled outcomes, and TargetsUpdated signals stale targets.
 */
package io.daltadex.staffapp.feature.daltadex.integration

sealed interface MpsNavigation {
    data object TargetsUpdated : MpsNavigation
    data class OpenOrderInfo(val orderId: String) : MpsNavigation
    data class OpenFoundInSector(
        val sectorId: String,
        val orderIds: List<String>,
    ) : MpsNavigation
    data object OpenRegularSearch : MpsNavigation
    data object StayOnSource : MpsNavigation
}
