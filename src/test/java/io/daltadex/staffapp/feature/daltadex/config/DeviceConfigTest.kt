/*
 * Tests DeviceConfig, the server-supplied device settings. Parsing tolerates unknown keys and null
 * values but refuses text that is not JSON. toSearchConfig merges the settings onto a base
 * SearchConfig only where the result stays valid.
 */
package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.SearchConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceConfigTest {
    private val base = SearchConfig(confirmHits = 2, confirmWindow = 3, deviceProfile = DeviceProfile.HIGH)

    @Test
    fun parseIgnoresUnknownKeysCoercesBadValuesAndRefusesGarbage() {
        val config = DeviceConfig.parse("""{"timeout_ms": null, "max_highlights": 4, "extra": [1], "device_class": "LOW"}""")!!
        // A null timeout_ms falls back to 10,000 ms, and unknown keys such as extra are ignored.
        assertEquals(10_000L, config.timeoutMs)
        assertEquals(4, config.maxHighlights)
        assertEquals(DeviceProfile.LOW, config.configuredProfile())
        // Text that is not JSON yields null rather than an exception.
        assertNull(DeviceConfig.parse("<html>"))
    }

    @Test
    fun searchConfigKeepsBaseWhereServerValuesDoNotFit() {
        // An impossible pair keeps base's pair, the rest applies; an unknown class keeps base's profile.
        val pair = DeviceConfig(confirm = DeviceConfig.Confirm(hits = 6, window = 5), timeoutMs = 7_000, deviceClass = "low")
            .toSearchConfig(base)
        // Six hits within a window of five cannot happen, so base's 2 and 3 stay. The 7,000 ms
        // timeout still applies.
        assertEquals(listOf(2, 3), listOf(pair.confirmHits, pair.confirmWindow))
        assertEquals(7_000L, pair.timeoutMs)
        // Lowercase low counts as unknown here, whereas uppercase LOW maps to DeviceProfile.LOW in
        // the parse test. In the next check, SearchConfig refuses a zero timeout, so base comes
        // back whole and maxHighlights 1 is dropped as well.
        assertEquals(DeviceProfile.HIGH, pair.deviceProfile)
        // A value SearchConfig refuses applies nothing at all.
        assertEquals(base, DeviceConfig(timeoutMs = 0, maxHighlights = 1).toSearchConfig(base))
    }
}
