package io.daltadex.sdk.model

import io.daltadex.sdk.recognizer.ModelLoadFailure

/** Ошибка разбора контейнера модели с причиной [failure]. */
class ModelFormatException(val failure: ModelLoadFailure, message: String) : Exception(message)
