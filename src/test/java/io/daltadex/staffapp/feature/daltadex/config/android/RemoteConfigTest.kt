/*
 * Tests the remote configuration client that DaltadexConfig.install builds, against a StubServer
 * serving a copy of the stub config.json. Each test edits that file through serve, then drives
 * syncNow or the background ConfigSyncWorker and reads the outcome through current(). The on-disk
 * cache, the TTL and the ETag decide whether a refresh is skipped, answered with 304, or taken in
 * full. The last test adds a model manager and checks two things: model sync reports NoModel when
 * the server has no model, and it refuses an unsigned manifest before anything is downloaded.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.daltadex.sdk.core.DaltadexSdk
import io.daltadex.sdk.litert.DaltadexInitProvider
import io.daltadex.sdk.model.ModelContainer
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.staffapp.feature.daltadex.config.DeviceQuery
import io.daltadex.staffapp.feature.daltadex.config.RefreshResult
import io.daltadex.staffapp.feature.daltadex.config.SyncResult
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var data: File
    private lateinit var server: StubServer
    /**
     * A var read by the query lambda on every request, so changing it mid-test changes the store
     * the next sync asks about.
     */
    private var query = DeviceQuery("R-DEMO", "1.0", "0.0.1-SNAPSHOT", "robolectric", "test-device")

    @Before
    fun startServer() {
        // Robolectric creates no manifest provider on its own: WorkManager as in the reference
        // test (once per test JVM), and the SDK platform through its provider.
        if (!WorkManager.isInitialized()) {
            // One single-thread executor serves as both WorkManager executors. WorkManager stays
            // initialised for the rest of the JVM, hence the guard.
            val background = Executors.newSingleThreadExecutor()
            WorkManager.initialize(app, Configuration.Builder().setExecutor(background).setTaskExecutor(background).build())
        }
        Robolectric.setupContentProvider(DaltadexInitProvider::class.java)
        data = tmp.newFolder("server")
        // The source path is relative to the working directory of the test run.
        File("stubs/server/data/config.json").copyTo(File(data, "config.json"))
        server = StubServer(data).start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * A model manager is supplied only when models is true. onModelResult appends to results when
     * a list is given.
     */
    private fun install(models: Boolean = false, results: MutableList<SyncResult>? = null) =
        DaltadexConfig.install(
            app,
            ConfigSetup(
                baseUrl = server.url,
                token = { null },
                query = { query },
                modelManager = if (models) ({ DaltadexSdk.modelManager }) else null,
                onModelResult = { results?.add(it) },
            ),
        )

    /** Edits the server's config file, as its operator would. */
    private fun serve(vararg edits: Pair<String, String>) {
        val file = File(data, "config.json")
        // Applies each replacement in turn, and replace swaps every occurrence. check fails when
        // an edit matches nothing, so a changed stub file stops the test instead of leaving the
        // config unedited.
        file.writeText(edits.fold(file.readText()) { text, (old, new) -> text.replace(old, new).also { check(it != text) } })
    }

    @Test
    fun refreshAppliesServerConfigThen304KeepsCacheAndRestartReadsIt() {
        serve(""""hits": 3, "window": 5""" to """"hits": 2, "window": 4""", "10000" to "20000",
            "60000" to "30000", """"SHOES": true""" to """"SHOES": false""")
        val config = install()
        // Before the first sync, confirm hits are still 3, the value the edited file is about to
        // change.
        assertEquals(3, config.current().toSearchConfig().confirmHits)

        assertEquals(RefreshResult.Updated(changed = true), runBlocking { config.syncNow() })
        val search = config.current().toSearchConfig()
        assertEquals(listOf(2, 4), listOf(search.confirmHits, search.confirmWindow))
        // The edits that turned 10000 into 20000 and 60000 into 30000 arrive as timeoutMs and
        // pauseLimitMs.
        assertEquals(listOf(20_000L, 30_000L), listOf(search.timeoutMs, search.pauseLimitMs))
        assertFalse(SearchMode.SHOES in config.current().enabledModes())
        // Kept to show that the 304 reply leaves the config exactly as fetched.
        val fetched = config.current()

        // Within the TTL no request is made; a forced one sends the ETag and gets 304.
        assertEquals(RefreshResult.Skipped, runBlocking { config.syncNow() })
        assertEquals(RefreshResult.NotModified, runBlocking { config.syncNow(force = true) })
        assertEquals(fetched, config.current())

        // A new body gets a new ETag, so the next refresh takes it in full.
        serve(""""hits": 2""" to """"hits": 1""")
        assertEquals(RefreshResult.Updated(changed = true), runBlocking { config.syncNow(force = true) })
        assertEquals(1, config.current().toSearchConfig().confirmHits)

        // A restart with the server gone starts from the cache, and a failed refresh keeps it.
        val cached = config.current()
        server.stop()
        // The new instance has no server to reach, so its starting config can only come from the
        // cache the first one wrote.
        val restarted = install()
        assertEquals(cached, restarted.current())
        assertTrue(runBlocking { restarted.syncNow(force = true) } is RefreshResult.Failed)
        assertEquals(cached, restarted.current())
    }

    @Test
    fun aCacheForAnotherStoreIsNeitherFreshNorSentAsETag() {
        val config = install()
        runBlocking { config.syncNow() }
        // From here the query lambda returns the other store.
        query = query.copy(storeId = "R-OTHER")
        // A 304 would fail here (no cache for this key); the full body equals the current config.
        assertEquals(RefreshResult.Updated(changed = false), runBlocking { config.syncNow() })
    }

    @Test
    fun workerSyncsInTheBackgroundAndRetriesWhenTheServerIsDown() {
        // With a TTL of 0 every run asks the server.
        serve("10000" to "15000", "3000" to "0")
        install()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // The worker updated the instance that install registered as currentOrNull, and the edited
        // timeout of 15,000 ms is now in effect.
        assertEquals(15_000L, DaltadexConfig.currentOrNull!!.current().timeoutMs)

        server.stop()
        val failed = runWorker()
        // The failed run is queued again with one attempt counted, which is how WorkManager shows
        // a retry request.
        assertEquals(WorkInfo.State.ENQUEUED, failed.state)
        assertEquals(1, failed.runAttemptCount)
    }

    /**
     * Enqueues one ConfigSyncWorker and polls its WorkInfo until it finishes or is queued again
     * after a run, giving up after 10 seconds. Idling the main looper lets any work posted there
     * proceed.
     */
    private fun runWorker(): WorkInfo {
        val work = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<ConfigSyncWorker>().build()
        work.enqueue(request).result.get()
        val deadline = System.currentTimeMillis() + 10_000
        var info = work.getWorkInfoById(request.id).get()!!
        while (!info.state.isFinished && !(info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            info = work.getWorkInfoById(request.id).get()!!
        }
        return info
    }

    @Test
    fun modelSyncReportsNoModelThenRefusesAnUnsignedManifestWithoutDownloading() {
        val results = mutableListOf<SyncResult>()
        val config = install(models = true, results = results)
        val heard = mutableListOf<SyncResult>()
        // A second listener, added after install, to check it hears the same results as
        // onModelResult.
        config.addModelListener { heard += it }

        runBlocking { config.syncNow() }
        // With no model file on the server, the first sync reports NoModel.
        assertEquals(listOf<SyncResult>(SyncResult.NoModel), results)

        // A model container lands on the server; the stand-in has no key, so its manifest is unsigned.
        val spec = "version=2025.01.1\nminSdkVersion=0.0.1\n"
        // A container with a manifest, detector and recognizer, whose signer lambda returns a
        // fixed 64-byte array rather than a real signature.
        val model = ModelContainer.build(
            mapOf("manifest" to spec.encodeToByteArray(), "detector" to ByteArray(8), "recognizer" to ByteArray(8)),
        ) { ByteArray(64) }
        File(data, "models").apply { mkdirs() }.resolve("digits.zmdl").writeBytes(model)

        runBlocking { config.syncNow(force = true) }
        val rejected = results.last() as SyncResult.Rejected
        // The refusal is SIGNATURE and comes before any download: the downloads folder stays empty
        // and no model becomes active.
        assertEquals(ModelLoadFailure.SIGNATURE, rejected.failure)
        assertEquals(results, heard)
        assertTrue(File(app.noBackupFilesDir, "daltadex/downloads").list().isNullOrEmpty())
        assertEquals("", DaltadexSdk.modelManager.activeVersion())
    }
}
