/*
 * Builds signed model containers for tests: a manifest text whose minSdkVersion can be set, tiny
 * detector and recognizer sections, and an Ed25519 signature over the container body from a key
 * pair made by keyPair.
 */
package io.daltadex.sdk

import io.daltadex.sdk.model.ModelContainer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

/** Test containers signed with key pairs made here; no product key is involved. */
object TestModels {
    /**
     * Tests pass another minSdkVersion to get a container whose minimum differs from the default
     * 0.0.1.
     */
    fun manifest(minSdkVersion: String = "0.0.1") = """
        # test model
        version=2025.01.3
        minSdkVersion=$minSdkVersion
        detector.inputWidth=32
        detector.inputHeight=32
        recognizer.inputWidth=16
        recognizer.inputHeight=4
        recognizer.alphabet=0123456789
        detector.binarizeThreshold=0.3
        detector.boxThreshold=0.5
        detector.unclipRatio=1.5
        recognizer.minConfidence=0.5
    """.trimIndent()

    /**
     * Each call yields a fresh pair, so signatures from different calls do not match each other's
     * keys.
     */
    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte key: the tail of the X.509 encoding. */
    fun rawPublicKey(pair: KeyPair): ByteArray = pair.public.encoded.takeLast(32).toByteArray()

    fun container(pair: KeyPair, manifest: String = manifest()): ByteArray = ModelContainer.build(
        sections = mapOf(
            "manifest" to manifest.encodeToByteArray(),
            "detector" to byteArrayOf(1, 2, 3),
            "recognizer" to byteArrayOf(4, 5),
        ),
        sign = { body ->
            Signature.getInstance("Ed25519").run {
                // ModelContainer.build hands the body to sign; the lambda returns its Ed25519
                // signature under the private key.
                initSign(pair.private)
                update(body)
                sign()
            }
        },
    )
}
