/*
 * Tests TelemetryUploader.run on rows queued in the encrypted store, against real HTTP servers.
 * StubServer accepts well-formed events and rejects the one with an unknown mode. A JDK HttpServer
 * answers every request with 503 and a Retry-After header. The driver and queue are opened fresh
 * in @Before for each test and closed in @After.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.db.SqlDriver
import com.sun.net.httpserver.HttpServer
import io.daltadex.staffapp.feature.daltadex.telemetry.android.HttpEventTransport
import io.daltadex.staffapp.feature.daltadex.telemetry.android.TelemetryStorage
import io.daltadex.stubs.keystore.AndroidKeyStoreStandIn
import io.daltadex.stubs.server.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryUploadTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var driver: SqlDriver
    private lateinit var queue: SqlEventQueue
    private var server: StubServer? = null

    @Before
    fun open() {
        AndroidKeyStoreStandIn.register()
        driver = TelemetryStorage.open(context)
        queue = SqlEventQueue(driver)
    }

    @After
    fun close() {
        server?.stop()
        // The server is stopped before the driver is closed.
        driver.close()
    }

    private fun enqueue(id: String, mode: String = "ORDER") {
        // Every field is fixed except id and mode, and mode is how a test makes an event the
        // server refuses.
        val event = TelemetryEvent(
            eventId = id, sessionId = "s1", type = EventType.SESSION_START, timestamp = isoTimestamp(1_000),
            storeId = "R-1", mode = mode, appVersion = "1.0", sdkVersion = "0.0.1", modelVersion = "m1",
            deviceModel = "host", osVersion = "15",
        )
        queue.add(QueuedEvent(id, System.currentTimeMillis(), telemetryJson.encodeToString(TelemetryEvent.serializer(), event)))
    }

    private fun upload(url: String) = runBlocking {
        // A new uploader is built for each call, with the queue given as a provider and no auth
        // token.
        TelemetryUploader(queue = { queue }, transport = HttpEventTransport(url, token = { null }), deviceId = { "dev-1" }).run()
    }

    private fun stubServer() = StubServer(dir.root).start().also { server = it }

    @Test
    fun eventTheServerRejectsIsDroppedAsDead() {
        val url = stubServer().url
        enqueue("good")
        enqueue("bad", mode = "NO_SUCH_MODE")
        // The run still ends Done: the refused row becomes dead and the accepted one is removed,
        // giving pending 0 and dead 1.
        assertEquals(UploadRun.Done, upload(url))
        assertEquals(0L to 1L, queue.stats().let { it.pending to it.dead })
        assertEquals(listOf("good"), server!!.storedEvents().map { it.getValue("event_id").jsonPrimitive.content })
    }

    @Test
    fun serverErrorKeepsEventsForRetryAfter() {
        enqueue("e1")
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 lets the system pick a free port on the loopback address.
        val unavailable = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readAllBytes()
                exchange.responseHeaders.set("Retry-After", "7")
                // A length of -1 sends the 503 with no response body.
                exchange.sendResponseHeaders(503, -1)
                exchange.close()
            }
            start()
        }
        try {
            // The 7 in Retry(7) comes from the Retry-After header's seconds.
            assertEquals(UploadRun.Retry(7), upload("http://${loopback.hostAddress}:${unavailable.address.port}"))
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            unavailable.stop(0)
        }
        // The 503 left the event pending for the retry.
        assertEquals(1L, queue.stats().pending)
    }
}
