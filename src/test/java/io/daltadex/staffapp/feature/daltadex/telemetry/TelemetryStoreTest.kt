/*
 * Tests SqlEventQueue and TelemetryStorage directly on the encrypted database. The first test
 * checks retention pruning by age and then by total bytes, counting dead rows. The second checks
 * that a stored passphrase that no longer opens the file leads to a fresh, empty database that
 * keeps the new passphrase.
 */
package io.daltadex.staffapp.feature.daltadex.telemetry

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import io.daltadex.staffapp.feature.daltadex.telemetry.android.AndroidKeystoreWrapper
import io.daltadex.staffapp.feature.daltadex.telemetry.android.TelemetryStorage
import io.daltadex.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.register()

    @Test
    fun queueTrimsByAgeAndThenOldestRowsBySize() {
        val driver = TelemetryStorage.open(context)
        val queue = SqlEventQueue(driver, RetentionPolicy(maxAgeMs = 3_000, maxBytes = 250))
        listOf("old" to 1_000L, "a" to 5_000L, "b" to 6_000L, "c" to 7_000L)
            .forEach { (id, at) -> queue.add(QueuedEvent(id, at, "x".repeat(100))) }
        // Dead rows count toward the size as well.
        queue.deadLetter(listOf("b"), "HTTP_400")
        // Traced: the age cutoff is 7 500 − 3 000 = 4 500, which drops "old" (at 1 000). Rows a, b
        // (dead) and c then hold 300 bytes, over the 250 limit, so the oldest row, a, goes and 200
        // bytes remain.
        queue.prune(nowMs = 7_500)
        assertEquals(listOf("c"), queue.pending(10).map { it.id })
        assertEquals(QueueStats(pending = 1, dead = 1, bytes = 200), queue.stats())
        driver.close()
    }

    @Test
    fun wrongPassphraseOnExistingDatabaseStartsFreshOne() {
        TelemetryStorage.open(context).also { SqlEventQueue(it).add(QueuedEvent("e1", 1, "{}")) }.close()
        // The stored passphrase now unwraps to other bytes than the ones that keyed the file.
        val other = AndroidKeystoreWrapper().wrap(ByteArray(32) { 7 })
        context.getSharedPreferences("daltadex_telemetry", Context.MODE_PRIVATE).edit()
            .putString("db_passphrase", Base64.encodeToString(other, Base64.NO_WRAP)).commit()

        val driver = TelemetryStorage.open(context)
        val queue = SqlEventQueue(driver)
        // e1 is gone, which shows the old file was replaced rather than opened.
        assertEquals(QueueStats(pending = 0, dead = 0, bytes = 0), queue.stats())
        queue.add(QueuedEvent("e2", 2, "{}"))
        driver.close()
        // The fresh database keeps its new passphrase.
        val reopened = TelemetryStorage.open(context)
        assertEquals(listOf("e2"), SqlEventQueue(reopened).pending(10).map { it.id })
        reopened.close()
    }
}
