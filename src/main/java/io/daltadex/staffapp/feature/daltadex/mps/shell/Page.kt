package io.daltadex.staffapp.feature.daltadex.mps.shell

/** Current page of the MPS shell's own navigation. */
sealed interface Page {
    /** Main page with the order list. */
    data object Orders : Page

    /** Orders found by a search. */
    data class Found(val orderIds: List<String>) : Page

    /** Shoes page. */
    data object Shoes : Page

    /** Sector page. */
    data object Sector : Page

    /** Settings page. */
    data object Settings : Page

    /** Other / service screen, reached as a page element. */
    data class Legacy(val screen: ShellScreen) : Page
}
