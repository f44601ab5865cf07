/*
 * Categories carried as the code of a RecognizerException, from setup to internal failures.
 */
package io.daltadex.sdk.recognizer

public enum class RecognizerErrorCode {
    NOT_INITIALIZED,
    INVALID_ARGUMENT,
    INVALID_STATE,
    UNSUPPORTED_DEVICE,
    MODEL_LOAD_FAILED,
    CANCELLED,
    OUT_OF_MEMORY,
    LICENSE_INVALID,
    INTERNAL,
}
