package io.daltadex.sdk.litert

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.daltadex.sdk.core.DaltadexPlatform
import io.daltadex.sdk.core.DaltadexSdk
import io.daltadex.sdk.core.createVisualDigitRecognizer
import io.daltadex.sdk.recognizer.LicenseStatus
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaltadexInitProviderTest {
    private fun initializeError(config: RecognizerConfig): RecognizerException {
        val recognizer = createVisualDigitRecognizer()
        try {
            return assertThrows(RecognizerException::class.java) { runBlocking { recognizer.initialize(config) } }
        } finally {
            recognizer.close()
        }
    }

    @Test
    fun appStartInstallsPlatformAndRealEngineFindsNoModel() {
        // Robolectric creates a manifest provider on the first use of its authority (on a device
        // the app's start does).
        ApplicationProvider.getApplicationContext<Context>().contentResolver
            .acquireContentProviderClient("io.daltadex.staffapp.daltadex-init")!!.close()
        val env = DaltadexPlatform.current()!!
        assertEquals("io.daltadex.staffapp", env.applicationId)
        assertTrue(env.runtime is LiteRtRuntime)
        assertTrue(env.benchmarkCache is PrefsBenchmarkCache)
        assertEquals("", DaltadexSdk.modelManager.activeVersion())

        // The licence gate comes first: a malformed key stops initialize before any model.
        assertEquals(RecognizerErrorCode.LICENSE_INVALID, initializeError(RecognizerConfig(licenseKey = "ZL1.x")).code)
        // No model ships (and none could be trusted): initialize ends in MODEL_LOAD_FAILED.
        val error = initializeError(RecognizerConfig())
        assertEquals(RecognizerErrorCode.MODEL_LOAD_FAILED, error.code)
        assertEquals(ModelLoadFailure.FILE, error.reason)
        assertEquals(LicenseStatus.UNKNOWN, createVisualDigitRecognizer().licenseStatus())
    }
}
