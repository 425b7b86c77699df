/*
 * Checks that the Cast message handler keeps the audio track languages and the active language
 * that the receiver reports in JSON on its own namespace, and ignores blank entries, other
 * namespaces and malformed text.
 */
package com.zalberio.bunkyo.cast

import com.google.android.gms.cast.CastDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomMessageChannelHandlerTest {
    @Test
    fun keepsLanguagesFromReceiverMessages() {
        val handler = CustomMessageChannelHandler()
        // Messages go to the handler's own namespace unless a test passes another.
        fun receive(message: String, namespace: String = CustomMessageChannelHandler.NAMESPACE) {
            handler.onMessageReceived(CastDevice("M", "TV"), namespace, message)
        }
        fun state() = "${handler.getAudioLanguages()} ${handler.getActiveAudioLanguage()}"
        // The blank entry is dropped from the list, and a blank active language reads as null.
        receive("""{"type":"LOADED","audioTrackLanguages":["en"," ","ja"],"activeAudioTrackLanguage":" "}""")
        assertEquals("[en, ja] null", state())
        receive("""{"type":"AUDIO_TRACK_CHANGED","language":"ja"}""")
        // A message on another namespace leaves the active language unchanged.
        receive("""{"type":"AUDIO_TRACK_CHANGED","language":"en"}""", "urn:x-cast:other")
        // This text is not valid JSON, so the state kept so far stays as it was.
        receive("""{"type":"LOADED"""")
        assertEquals("[en, ja] ja", state())
        // A LOADED message with no language fields clears both the list and the active language.
        receive("""{"type":"LOADED"}""")
        assertEquals("[] null", state())
    }
}
