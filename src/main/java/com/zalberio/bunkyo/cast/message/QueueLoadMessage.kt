package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject

@Serializable
data class QueueLoadMessage(
    val queue: List<CastMediaQueueItem>,
    val startIndex: Int?,
    val playPosition: Long?,
    val customData: String?,
) {
    // Parsed form of customData; null when it is absent or not valid JSON.
    @Transient
    val customDataJson = customData?.let {
        try {
            JSONObject(it)
        } catch (e: JSONException) {
            // Malformed customData gives null rather than failing the whole message.
            null
        }
    }
}
