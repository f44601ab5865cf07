package io.daltadex.staffapp.feature.daltadex.search.core

// Причина завершения.
enum class FinishReason { BACK, TAKEN, TASK_EXIT, PAUSE_TIMEOUT, ERROR }
