/*
 * Button state: visible with the launch it starts, or hidden with the reason why.
 */
package io.daltadex.staffapp.feature.daltadex.integration

sealed interface SmartSearchButton {
    data class Visible(val launch: SearchLaunch) : SmartSearchButton
    data class Hidden(val reason: HiddenReason) : SmartSearchButton
}
