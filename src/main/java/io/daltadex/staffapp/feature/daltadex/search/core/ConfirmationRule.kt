package io.daltadex.staffapp.feature.daltadex.search.core

// Правило подтверждения: сколько "подтверждений" достаточно.
// hits  — нужное число; window — по скольким последним кадрам считаем.
internal data class ConfirmationRule(val hits: Int, val window: Int)
