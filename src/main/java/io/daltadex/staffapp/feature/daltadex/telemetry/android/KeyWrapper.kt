package io.daltadex.staffapp.feature.daltadex.telemetry.android

/**
 * Wraps/unwraps small secrets such as the database passphrase; the real impl is
 * [AndroidKeystoreWrapper].
 */
interface KeyWrapper {
    fun wrap(plain: ByteArray): ByteArray
    /**
     * Accepts only output produced by wrap under the current key.
     */
    fun unwrap(wrapped: ByteArray): ByteArray

    /** Drops the wrapping key. */
    fun reset()
}
