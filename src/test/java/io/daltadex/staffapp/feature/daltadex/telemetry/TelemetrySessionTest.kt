/*
 * Runs the telemetry path end to end under Robolectric: install builds DaltadexTelemetry against a
 * StubServer, and search feeds one scripted session through its sessionListener. setUp swaps in a
 * WorkManager whose only thread first blocks on gate, so no worker runs until a test counts the
 * gate down. Each test therefore waits, through stored(), for the events to reach the encrypted
 * queue before opening the gate, and then checks the server, the queue and the one-time work. The
 * second test limits the server to one batch per minute to check that a refused upload keeps its
 * rows and schedules a delayed retry.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import io.daltadex.sdk.fake.FakeVisualDigitRecognizer
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEvent
import io.daltadex.staffapp.feature.daltadex.telemetry.android.DaltadexTelemetry
import io.daltadex.staffapp.feature.daltadex.telemetry.android.HttpEventTransport
import io.daltadex.staffapp.feature.daltadex.telemetry.android.TelemetrySetup
import io.daltadex.staffapp.feature.daltadex.telemetry.android.TelemetryStorage
import io.daltadex.staffapp.feature.daltadex.telemetry.android.UploadScheduler
import io.daltadex.stubs.keystore.AndroidKeyStoreStandIn
import io.daltadex.stubs.server.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The program's path: session events → DaltadexTelemetry → encrypted store → TelemetryUploadWorker → server. */
@RunWith(RobolectricTestRunner::class)
class TelemetrySessionTest {
    /**
     * Its root is handed to StubServer as the place where it keeps what it receives.
     */
    @get:Rule
    val dir = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    // WorkManager's tasks wait behind this gate until the session's events are stored.
    private val gate = CountDownLatch(1)
    /**
     * Set by install so that tearDown can stop the server; it stays null if a test fails before
     * install.
     */
    private var server: StubServer? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        // WorkManager's CONNECTED needs a validated network, which Robolectric's default one is not.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the validated capabilities to the active network, so WorkManager treats that
        // network as connected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        // The single thread takes gate.await() first, so every WorkManager task queued later waits
        // behind it. The tests call oneShots only after countDown, because that query also goes
        // through this executor.
        val background = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        val configuration = Configuration.Builder().setExecutor(background).setTaskExecutor(background).build()
        // setDelegate makes WorkManager.getInstance return this instance, so DaltadexTelemetry and
        // oneShots() both use the gated executor.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration))
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * The default of Int.MAX_VALUE batches per minute puts no practical limit on the server.
     */
    private fun install(batchesPerMinute: Int = Int.MAX_VALUE): DaltadexTelemetry {
        // The server is kept in the field for tearDown and for the storedEvents() checks.
        val url = StubServer(dir.root, batchesPerMinute = batchesPerMinute).start().also { server = it }.url
        val telemetry = DaltadexTelemetry.install(
            app,
            TelemetrySetup(
                environment = { TelemetryEnvironment("R-DEMO", "00001234", "1.0", "host", "15") },
                deviceId = { "dev-1" },
                transport = HttpEventTransport(url, token = { null }),
            ),
        )
        runBlocking {
            telemetry.wrapRecognizer(FakeVisualDigitRecognizer()).initialize(RecognizerConfig())
            // Opens the store (nothing to send yet), so that the test may read it beside the app.
            assertEquals(UploadRun.Done, telemetry.uploadNow())
        }
        return telemetry
    }

    /** One search that finds and takes its single target: session_start, model_init, detection, session_end. */
    private fun search(telemetry: DaltadexTelemetry) {
        val target = SearchTarget(id = "t1", code = "1234", listIndex = 0)
        // The tests expect these five listener events to leave four pending rows. The timing is
        // one search: the hit is confirmed at 400 ms, the target is taken and recorded at 900 ms,
        // and the session ends at 1 000 ms.
        listOf(
            SessionEvent.Started(atMs = 0, mode = SearchMode.ORDER, origin = "order", total = 1, invalidTargetIds = emptyList()),
            SessionEvent.HitConfirmed(atMs = 400, trackId = 1, target = target, confidence = 0.9f),
            SessionEvent.Taken(atMs = 900, trackId = 1, target = target),
            SessionEvent.DetectionRecord(atMs = 900, target = target, firstSeenMs = 300, lastSeenMs = 900, hits = 4),
            SessionEvent.Ended(atMs = 1_000, reason = FinishReason.TAKEN, foundCount = 1, total = 1, timeouts = 0),
        ).forEach(telemetry.sessionListener::onEvent)
    }

    /**
     * Each call opens its own driver beside the app's and closes it again, reading stats with the
     * default retention.
     */
    private fun stored(): QueueStats {
        val driver = TelemetryStorage.open(app)
        return SqlEventQueue(driver).stats().also { driver.close() }
    }

    /**
     * Polls every 50 ms for up to 20 s and idles the main looper each round, so work posted to the
     * main thread keeps moving; at the deadline it fails with the message "timed out: what".
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /**
     * get() blocks until the query's future completes.
     */
    private fun oneShots() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.ONE_TIME_WORK).get()

    @Test
    fun sessionEventsAreQueuedThenUploadedByTheWorker() {
        search(install())
        await("4 events stored") { stored().pending == 4L }
        // The gate opens only once all four rows are stored, so the worker's upload sees the whole
        // session.
        gate.countDown()

        await("server has the session") { server!!.storedEvents().size == 4 }
        val types = server!!.storedEvents().map { it.getValue("event_type").jsonPrimitive.content }
        assertEquals(listOf("session_start", "model_init", "detection", "session_end"), types)
        // All counts are zero, so uploaded rows are deleted rather than moved to the dead-letter
        // rows.
        await("queue emptied") { stored() == QueueStats(pending = 0, dead = 0, bytes = 0) }
        // The end of the session asked for an upload soon, beside the periodic one.
        await("upload soon ran") { oneShots().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun rateLimitedUploadKeepsEventsAndRetriesAfterRetryAfter() {
        val telemetry = install(batchesPerMinute = 1)
        search(telemetry)
        await("first session stored") { stored().pending == 4L }
        // The minute's one batch.
        assertEquals(UploadRun.Done, runBlocking { telemetry.uploadNow() })
        search(telemetry)
        // Pending is back at 4 only because the first session's rows were removed after they were
        // accepted.
        await("second session stored") { stored().pending == 4L }
        gate.countDown()

        // An enqueued one-shot with a positive initial delay is the retry; the upload-soon request
        // has none.
        val later = { oneShots().singleOrNull { it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis > 0 } }
        await("a later try is scheduled") { later() != null }
        // For example, a server that says to retry in 30 s gives a delay of 30 000 ms, which lies
        // inside 1 000..60 000.
        assertTrue(later()!!.initialDelayMillis in 1_000L..60_000L)
        assertEquals(4L, stored().pending)
        // The server still holds only the first session's four events.
        assertEquals(4, server!!.storedEvents().size)
    }
}
