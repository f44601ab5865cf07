/*
 * Checks that ModelManager refuses a container signed by a key the SDK does not trust. This holds
 * both when installing new bytes and when loading the active model from storage or from the
 * fallback loader. Installs are first compared against the given SHA-256. A refused install leaves
 * the storage folder empty and the active version blank. loadActive reports every refusal as a
 * RecognizerException with MODEL_LOAD_FAILED, carrying the specific ModelLoadFailure as its
 * reason.
 */
package io.daltadex.sdk.model

import io.daltadex.sdk.TestModels
import io.daltadex.sdk.crypto.Encoding
import io.daltadex.sdk.crypto.Sha256
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ModelManagerTest {
    @get:Rule val folder = TemporaryFolder()

    // Signed with a key made here, which the SDK's (empty) trust anchors don't hold.
    private val bytes = TestModels.container(TestModels.keyPair())

    /**
     * Fails the test if loadActive succeeds; otherwise it checks the error code and returns the
     * reason.
     */
    private fun loadFailure(manager: ModelManager): ModelLoadFailure? = try {
        manager.loadActive()
        throw AssertionError("loaded")
    } catch (e: RecognizerException) {
        assertEquals(RecognizerErrorCode.MODEL_LOAD_FAILED, e.code)
        e.reason
    }

    @Test
    fun installRefusesWithoutTrustedKey() {
        val storage = FileModelStorage(folder.root)
        val manager = ModelManager(storage = storage, fallbackLoader = { null })
        val sha = Encoding.hex(Sha256.hash(bytes))
        // An uppercase copy of the correct digest still passes the hash check and only stops at
        // the signature. Replacing its first two characters with 00 stops the install earlier, at
        // FILE.
        assertEquals(ModelLoadFailure.SIGNATURE, (manager.install(bytes, sha.uppercase()) as InstallResult.Rejected).reason)
        assertEquals(ModelLoadFailure.FILE, (manager.install(bytes, "00" + sha.drop(2)) as InstallResult.Rejected).reason)
        assertEquals("", manager.activeVersion())
        assertTrue(folder.root.listFiles().orEmpty().isEmpty())
        // With nothing stored and a fallback that returns null, there is nothing to load, so the
        // failure is FILE.
        assertEquals(ModelLoadFailure.FILE, loadFailure(manager))
    }

    @Test
    fun loadActiveRefusesWithoutTrustedKey() {
        // A stored container, no fallback.
        val storage = FileModelStorage(folder.newFolder("models"))
        storage.write("active.zmodel", bytes)
        assertEquals(ModelLoadFailure.SIGNATURE, loadFailure(ModelManager(storage = storage, fallbackLoader = { null })))
        // Nothing stored, the built-in container as fallback.
        val empty = FileModelStorage(folder.newFolder("empty"))
        assertEquals(ModelLoadFailure.SIGNATURE, loadFailure(ModelManager(storage = empty, fallbackLoader = { bytes })))
    }
}
