package io.daltadex.staffapp.feature.daltadex.mps.shell

// Style of a toast message.
internal enum class ToastKind {
  SUCCESS,
  INFO,
  WARNING,
  ERROR,
}
