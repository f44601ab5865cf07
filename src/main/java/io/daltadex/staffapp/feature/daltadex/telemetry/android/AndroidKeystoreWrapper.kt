/*
 * Encrypts and decrypts small byte secrets with one AES key kept in the Android Keystore under a
 * single alias. Both wrap and unwrap get that key through key(), which creates it when the alias
 * has no entry. reset deletes the entry, so anything wrapped before it can no longer be unwrapped,
 * and the next wrap creates a new key.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Production [KeyWrapper] backed by the Android Keystore.
 *
 * Bytes are AES-GCM wrapped under an AES key held in the "AndroidKeyStore" provider; the key is
 * generated on first use. The wrapped form is the cipher's IV followed by the ciphertext.
 */
class AndroidKeystoreWrapper(
    private val alias: String = KEY_ALIAS,
) : KeyWrapper {

    /**
     * Created on first access; load(null) initialises the AndroidKeyStore provider, which takes no
     * input stream or password.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    override fun wrap(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The provider picks the IV during init, so it has to be read back and stored with the
        // output; unwrap expects it to be exactly IV_BYTES long.
        val iv = cipher.iv
        return iv + cipher.doFinal(plain)
    }

    override fun unwrap(wrapped: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Takes the IV from the first 12 bytes; the rest, which is the ciphertext plus the 128-bit
        // tag, goes to doFinal, and doFinal throws if the tag does not match.
        val spec = GCMParameterSpec(TAG_BITS, wrapped, 0, IV_BYTES)
        cipher.init(Cipher.DECRYPT_MODE, key(), spec)
        return cipher.doFinal(wrapped, IV_BYTES, wrapped.size - IV_BYTES)
    }

    override fun reset() {
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /**
     * Returns the stored key, or generates one when the alias has none; the Keystore generator
     * saves the new key under the alias as part of generateKey.
     */
    private fun key(): SecretKey {
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "daltadex.telemetry.db"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val KEY_BITS = 256
    }
}
