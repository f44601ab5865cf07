package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Gives the telemetry store its SQLCipher passphrase, kept in SharedPreferences
 * only in the form sealed by [KeyWrapper].
 *
 * First run: [random] fills 32 bytes, [KeyWrapper.wrap] seals them, the sealed
 * blob goes into SharedPreferences, and the plain bytes are returned to the
 * caller to feed the driver. Every later run: the blob is unwrapped and the
 * same bytes come back. Reads on later runs go from Base64 → unwrap → done,
 * never touching the random source again.
 *
 * [reset] deletes the wrapping key and the stored blob — i.e. once it's
 * called, the database file can never be decrypted again.
 *
 * When the stored blob can't be unwrapped, a new passphrase is made and the
 * caller has to delete the existing database file before opening it.
 */
internal class PassphraseStore(
    context: Context,
    private val wrapper: KeyWrapper = AndroidKeystoreWrapper(),
    private val random: SecureRandom = SecureRandom(),
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the current passphrase, or creates a fresh one on the first run.
     *
     * The second value is `true` when a new passphrase was just made — the
     * caller then knows the existing database file (if any) is encrypted
     * with a key nobody has anymore and must be deleted before the driver
     * tries to read it.
     */
    fun passphrase(): Pair<ByteArray, Boolean> {
        val stored = prefs.getString(KEY_WRAPPED, null)
        if (stored != null) {
            val unwrapped = try {
                // NO_WRAP must match the flag create() encodes with.
                wrapper.unwrap(Base64.decode(stored, Base64.NO_WRAP))
            } catch (failure: Exception) {
                // An unreadable blob is treated as "first run" — the caller
                // wipes the db file and starts fresh.
                null
            }
            // A null from unwrap also falls through to create(), just like a thrown failure.
            if (unwrapped != null) return unwrapped to false
        }
        return create() to true
    }

    /** Drops the wrapping key and stored blob. */
    fun reset() {
        // The blob is removed first, so the next passphrase() call sees no blob and goes straight
        // to create().
        prefs.edit().remove(KEY_WRAPPED).apply()
        wrapper.reset()
    }

    private fun create(): ByteArray {
        // The wrapper is reset before sealing, so the new blob never depends on wrapping state
        // left from a blob that failed to unwrap.
        wrapper.reset()
        val fresh = ByteArray(PASSPHRASE_BYTES).also(random::nextBytes)
        prefs.edit()
            .putString(KEY_WRAPPED, Base64.encodeToString(wrapper.wrap(fresh), Base64.NO_WRAP))
            .commit() // synchronous write
        return fresh
    }

    private companion object {
        const val PREFS = "daltadex_telemetry"
        const val KEY_WRAPPED = "db_passphrase"
        /**
         * 32 bytes = 256 bits of passphrase.
         */
        const val PASSPHRASE_BYTES = 32
    }
}
