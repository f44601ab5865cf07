/*
 * Tests ModelContainer.parse on containers that TestModels builds and signs with a freshly
 * generated Ed25519 key pair. A good container yields a bundle carrying its version, spec fields,
 * detector and recognizer bytes, and a SHA-256 of the whole input. Each way of breaking the
 * container maps to one ModelLoadFailure: SIGNATURE for a wrong, missing or malformed key or an
 * altered body, FILE for truncation, and COMPATIBILITY for a manifest that asks for a newer SDK.
 * The last test checks the canonical manifest payload and shows that verification refuses even a
 * correct signature.
 */
package io.daltadex.sdk.model

import io.daltadex.sdk.TestModels
import io.daltadex.sdk.crypto.Encoding
import io.daltadex.sdk.crypto.Sha256
import io.daltadex.sdk.recognizer.ModelLoadFailure
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ModelContainerTest {
    private val pair = TestModels.keyPair()
    private val key = TestModels.rawPublicKey(pair)
    private val bytes = TestModels.container(pair)

    /**
     * Returns the failure carried by ModelFormatException. If parse succeeds, the AssertionError
     * is thrown from the try body, not caught, so the test fails instead of returning a reason.
     */
    private fun failure(bytes: ByteArray, keys: List<ByteArray>): ModelLoadFailure = try {
        ModelContainer.parse(bytes, keys, "0.0.1-SNAPSHOT")
        throw AssertionError("parsed")
    } catch (e: ModelFormatException) {
        e.failure
    }

    @Test
    fun parsesContainerSignedByTrustedKey() {
        val bundle = ModelContainer.parse(bytes, listOf(key), "0.0.1-SNAPSHOT")
        assertEquals("2025.01.3", bundle.version)
        assertEquals("0123456789", bundle.spec.alphabet)
        assertEquals(16, bundle.spec.recognizerInputWidth)
        assertEquals(1.5f, bundle.spec.unclipRatio)
        assertArrayEquals(byteArrayOf(1, 2, 3), bundle.detector)
        assertArrayEquals(byteArrayOf(4, 5), bundle.recognizer)
        // The digest covers the full container bytes and is hex-encoded: 32 bytes become 64
        // characters.
        assertEquals(Encoding.hex(Sha256.hash(bytes)), bundle.sha256)
        assertEquals(64, bundle.sha256.length)
    }

    @Test
    fun refusesUntrustedTruncatedAndTooNew() {
        val other = TestModels.rawPublicKey(TestModels.keyPair())
        assertEquals(ModelLoadFailure.SIGNATURE, failure(bytes, listOf(other)))
        assertEquals(ModelLoadFailure.SIGNATURE, failure(bytes, emptyList()))
        // A malformed key is a mismatch, not a crash.
        assertEquals(ModelLoadFailure.SIGNATURE, failure(bytes, listOf(ByteArray(5))))
        // One flipped body byte breaks the signature.
        assertEquals(ModelLoadFailure.SIGNATURE, failure(bytes.copyOf().also { it[10] = (it[10] + 1).toByte() }, listOf(key)))
        // Cutting 70 bytes off the end, or keeping only the first 40, leaves a structure that
        // cannot be read, and this is reported as FILE rather than SIGNATURE.
        assertEquals(ModelLoadFailure.FILE, failure(bytes.copyOf(bytes.size - 70), listOf(key)))
        assertEquals(ModelLoadFailure.FILE, failure(bytes.copyOf(40), listOf(key)))
        // The manifest asks for SDK 0.1.0, but parse is given 0.0.1-SNAPSHOT, so an otherwise
        // valid and trusted container is too new.
        val tooNew = TestModels.container(pair, TestModels.manifest(minSdkVersion = "0.1.0"))
        assertEquals(ModelLoadFailure.COMPATIBILITY, failure(tooNew, listOf(key)))
    }

    @Test
    fun manifestSignatureNeedsTrustedKey() {
        val payload = ModelManifestSignature.canonicalPayload("k1", "0.0.1", "2025.01.3", "android", "ab", 42L, "digits")
        // The payload lists the fields as key=value lines sorted by key and joined by newlines,
        // with no trailing newline.
        assertEquals(
            "key_id=k1\nmin_sdk_version=0.0.1\nmodel_version=2025.01.3\nplatform=android\nsha256=ab\nsize_bytes=42\ntask_id=digits",
            payload,
        )
        // Signs the payload's UTF-8 bytes through the JCA Ed25519 signer and encodes the result as
        // URL-safe Base64 without padding.
        val signature = java.security.Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(payload.encodeToByteArray())
            java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(sign())
        }
        // No trust anchors ship, so even a well-formed signature is refused.
        assertFalse(ModelManifestSignature.verify(payload, signature))
        // A string that is not Base64 yields false rather than an exception.
        assertFalse(ModelManifestSignature.verify(payload, "not base64!"))
    }
}
