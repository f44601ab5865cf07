package io.daltadex.sdk.core.engine

import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException

/**
 * Matches by simple class name, so only a class named exactly OutOfMemoryError maps to
 * OUT_OF_MEMORY; anything else becomes INTERNAL.
 */
internal fun Throwable.isOutOfMemory(): Boolean =
    this::class.simpleName == "OutOfMemoryError"

/** [OutOfMemoryError] и другие перехваченные исключения → [RecognizerException]. */
internal fun Throwable.toRecognizerException(): RecognizerException =
    if (isOutOfMemory()) RecognizerException(
        RecognizerErrorCode.OUT_OF_MEMORY,
        "Недостаточно памяти", cause = this
    )
    else RecognizerException(
        RecognizerErrorCode.INTERNAL, "${this::class.simpleName}: ${message}", cause = this
    )
