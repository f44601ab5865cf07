package io.daltadex.staffapp.feature.daltadex.search.ui

/** Куда позиционировать подсказку по качеству кадра. */
enum class HintPlacement { TOP, BOTTOM }
