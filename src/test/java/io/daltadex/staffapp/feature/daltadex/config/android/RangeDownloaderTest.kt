/*
 * Tests RangeDownloader against a local StubServer that serves a 150,000-byte model from its
 * models folder. Partial data is kept in the downloads folder as the manifest's sha256 plus .part
 * (here ab12.part), so a later download can resume with a ranged request. The tests cover a full
 * fetch, a resume, a size that does not match, and a size over the cap.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.staffapp.feature.daltadex.config.DownloadResult
import io.daltadex.staffapp.feature.daltadex.config.ModelManifest
import io.daltadex.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import kotlin.random.Random

class RangeDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The bytes are seeded random, so every run serves the same content.
     */
    private val model = Random(7).nextBytes(150_000)
    private lateinit var server: StubServer
    private lateinit var downloads: File

    @Before
    fun startServer() {
        val data = tmp.newFolder("server")
        // The server's data folder holds models/digits.zmdl, which the manifest URL reaches under
        // /v1/models/files.
        File(data, "models").apply { mkdirs() }.resolve("digits.zmdl").writeBytes(model)
        server = StubServer(data).start()
        downloads = tmp.newFolder("downloads")
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The sha256 only names the part file here. As fetchesTheWholeFile shows, an empty signature
     * does not stop the download.
     */
    private fun manifest(size: Long = model.size.toLong()) = ModelManifest(
        modelVersion = "2025.01.1",
        taskId = "digit_search",
        platform = "android",
        minSdkVersion = "0.0.1",
        url = "${server.url}/v1/models/files/digits.zmdl",
        sizeBytes = size,
        sha256 = "ab12",
        signature = "",
    )

    private fun download(manifest: ModelManifest) = runBlocking { RangeDownloader(downloads).download(manifest) }

    @Test
    fun fetchesTheWholeFile() {
        val result = download(manifest()) as DownloadResult.Complete
        assertArrayEquals(model, result.bytes)
    }

    @Test
    fun resumesAPartialFileFromWhereItStopped() {
        // The part holds other bytes than the file's head: only a ranged reply keeps them.
        val head = ByteArray(60_000) { 1 }
        File(downloads, "ab12.part").writeBytes(head)
        val result = download(manifest()) as DownloadResult.Complete
        // Had the server ignored the range and sent the whole file, the head of ones would have
        // been overwritten. The expected result is 60,000 ones followed by the model's bytes from
        // offset 60,000 on.
        assertArrayEquals(head + model.copyOfRange(head.size, model.size), result.bytes)
    }

    @Test
    fun refusesAWrongSize() {
        val tooBig = manifest(model.size + 10L)
        // The whole file arrives short of the promised size; the retry asks past its end and gets 416.
        assertTrue(download(tooBig) is DownloadResult.Failed)
        // After the first attempt, the part holds all 150,000 served bytes, ten short of the
        // claimed size.
        assertEquals(model.size.toLong(), File(downloads, "ab12.part").length())
        assertTrue(download(tooBig) is DownloadResult.Failed)
        // The second attempt asks from byte 150,000, the server answers 416, and the part is
        // deleted.
        assertFalse(File(downloads, "ab12.part").exists())
        // A size over the cap is refused before any transfer.
        assertTrue(runBlocking { RangeDownloader(downloads, maxBytes = 1000).download(manifest()) } is DownloadResult.Failed)
        // The cap of 1000 bytes is far below the 150,000-byte size, and no part file is created.
        assertFalse(File(downloads, "ab12.part").exists())
    }
}
