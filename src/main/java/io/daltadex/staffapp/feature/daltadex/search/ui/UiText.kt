package io.daltadex.staffapp.feature.daltadex.search.ui

/** Текст сообщения с позиционными args. */
data class UiText(
    val message: UiMessage,
    val args: List<Any> = emptyList(),
)

/**
 * Args keep call order and are copied out of the vararg array.
 */
fun UiMessage.text(vararg args: Any): UiText = UiText(this, args.toList())

/** Function form of [UiMessage.text], the one the callers use. */
@JvmName("textOf")
fun text(message: UiMessage, vararg args: Any): UiText = UiText(message, args.toList())
