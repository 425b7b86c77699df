/*
 * Serializable queue entry for one media item; the stream type is mapped and custom data parsed
 * once, when the object is built.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject

/**
 * 再生キューアイテム
 */
@Serializable
data class CastMediaQueueItem(
	val contentUrl: String,
	val contentType: String,
	val streamType: Int,
	val title: String,
	val subTitle: String?,
	val imageUrl: String?,
	val customData: String?,
) {
	/**
	 * Excluded from the serialized form and recomputed from streamType on every construction,
	 * including deserialization.
	 */
	@Transient
	val castStreamType: Int = StreamType.fromMessageType(streamType).castRawValue

	// customData を JSON として解釈できない場合は null
	@Transient
	val customDataJson: JSONObject? = customData?.let {
		try {
			JSONObject(it)
		} catch (e: JSONException) {
			null
		}
	}
}
