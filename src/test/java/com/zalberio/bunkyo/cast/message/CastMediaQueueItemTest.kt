/*
 * Checks how a Cast queue item maps its stream type and parses its custom data string.
 */
package com.zalberio.bunkyo.cast.message

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CastMediaQueueItemTest {
    private fun item(streamType: Int, customData: String?) = CastMediaQueueItem("u", "t", streamType, "T", null, null, customData)

    @Test
    fun mapsStreamTypeAndCustomData() {
        // Types 0 to 2 pass through unchanged, and any other value, such as 3, maps to -1.
        assertEquals(listOf(0, 1, 2, -1, -1), listOf(0, 1, 2, -1, 3).map { item(it, null).castStreamType })
        assertEquals("""{"a":1}""", item(1, """{"a":1}""").customDataJson.toString())
        // Custom data that fails to parse gives null, as null input does.
        assertNull(item(1, "{bad").customDataJson)
        assertNull(item(1, null).customDataJson)
    }
}
