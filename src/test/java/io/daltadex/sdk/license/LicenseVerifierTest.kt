/*
 * Checks LicenseVerifier: a missing or blank key yields an evaluation licence that still allows
 * recognition, while malformed, non-base64url or untrusted keys are invalid, refuse recognition
 * and carry a reason text.
 */
package io.daltadex.sdk.license

import io.daltadex.sdk.TestModels
import io.daltadex.sdk.recognizer.LicenseStatus
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseVerifierTest {
    private val verifier = LicenseVerifier()

    @Test
    fun noKeyIsEvaluation() {
        val license = verifier.verify(null, "io.daltadex.staffapp")
        assertEquals(LicenseStatus.EVALUATION, license.status)
        assertTrue(license.allowsRecognition)
        assertEquals(LicenseStatus.EVALUATION, verifier.verify("  ", "io.daltadex.staffapp").status)
    }

    @Test
    fun malformedAndUntrustedKeysAreInvalid() {
        // Each call also asserts INVALID status and no recognition before returning the reason.
        fun reason(key: String): String? = verifier.verify(key, "io.daltadex.staffapp")
            .also { assertEquals(LicenseStatus.INVALID, it.status); assertFalse(it.allowsRecognition) }
            .reason
        // A ZL1 key with one part and a key with another prefix both fail the format check.
        assertEquals("Неверный формат ключа", reason("ZL1.abc"))
        assertEquals("Неверный формат ключа", reason("ZL2.abc.def"))
        // + and / are not in the base64url alphabet.
        assertEquals("Ключ не в base64url", reason("ZL1.a+b/.def"))
        // A well-formed key signed by a key pair made here: no trusted key matches it.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = encoder.encodeToString("applicationIds=io.daltadex.*\nexpires=2099-12-31".encodeToByteArray())
        val signature = Signature.getInstance("Ed25519").run {
            initSign(TestModels.keyPair().private)
            // The signature covers the prefix and payload joined by a dot, the key's first two
            // parts.
            update("ZL1.$payload".encodeToByteArray())
            encoder.encodeToString(sign())
        }
        assertEquals("Подпись лицензии не сходится", reason("ZL1.$payload.$signature"))
    }
}
