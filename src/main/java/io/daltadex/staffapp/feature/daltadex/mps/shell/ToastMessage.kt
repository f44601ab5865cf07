package io.daltadex.staffapp.feature.daltadex.mps.shell

// Toast content: a string resource id, its kind and format arguments.
internal data class ToastMessage(
    val text: Int,
    val kind: ToastKind,
    val args: List<Any> = emptyList(),
)
