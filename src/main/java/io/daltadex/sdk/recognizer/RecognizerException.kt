/*
 * Prefixes the code to the message, so callers see "CANCELLED: ..." and similar.
 */
package io.daltadex.sdk.recognizer

public class RecognizerException(
    public val code: RecognizerErrorCode,
    message: String,
    public val reason: ModelLoadFailure? = null,
    cause: Throwable? = null,
) : Exception("$code: $message", cause)
