package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.staffapp.feature.daltadex.integration.OrderRef

/**
 * A shell-level order view over an [OrderRef], with its cell and client.
 */
data class ShellOrder(
    val ref: OrderRef,
    val cell: String,
    val client: String,
) {
    /** The on-screen order code: the last characters of the order number. */
    val code: String
        get() = ref.number.takeLast(ORDER_CODE_LENGTH)

    /** Urgent when the priority is above zero. */
    val urgent: Boolean get() = ref.priority > 0

    /**
     * With length 4, order number "00012345" shows as code "2345". Numbers shorter than four
     * characters are shown whole.
     */
    private companion object {
        /** Characters of the order number shown as the code on listings. */
        const val ORDER_CODE_LENGTH = 4
    }
}
