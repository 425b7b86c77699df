package com.zalberio.bunkyo.cast

import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.zalberio.bunkyo.cast.message.StreamType
import io.flutter.plugin.common.EventChannel

/**
 * Buffers events until setDelegate hands it a sink, then passes them on in arrival order.
 */
class CastEventSink {
    private var delegate: EventChannel.EventSink? = null
    private var events: List<EventType> = emptyList()

    fun setDelegate(delegate: EventChannel.EventSink?) {
        this.delegate = delegate
        flush()
    }

    fun success(event: Event) = enqueue(EventType.Success(event.toMap()))

    fun error(code: String, message: String?) = enqueue(EventType.Failure(code, message, null))

    fun endOfStream() = enqueue(EventType.EndOfStream)

    private fun enqueue(eventType: EventType) {
        synchronized(this) { events = events + eventType }
        flush()
    }

    private fun flush() {
        val delegate = delegate ?: return
        val pending = synchronized(this) { events.also { events = emptyList() } }
        pending.forEach {
            when (it) {
                is EventType.Success -> delegate.success(it.event)
                is EventType.Failure -> delegate.error(it.code, it.message, it.details)
                is EventType.EndOfStream -> delegate.endOfStream()
            }
        }
    }

    sealed class Event {
        abstract fun toMap(): HashMap<String, Any?>

        data class CastPlayerStateChanged(val playerState: Int) : Event() {
            override fun toMap() = hashMapOf<String, Any?>("type" to "playerStateChanged", "playerState" to playerState)
        }

        /** The item's fields as getMediaSessionInfo sends them. */
        data class CastMediaQueueItemChanged(val queueItem: MediaQueueItem) : Event() {
            override fun toMap(): HashMap<String, Any?> {
                val media = queueItem.media
                return hashMapOf(
                    "type" to "mediaQueueItemChanged",
                    "queueItem" to hashMapOf<String, Any?>(
                        "contentUrl" to (media?.contentUrl ?: ""),
                        "contentType" to (media?.contentType ?: ""),
                        "streamType" to (media?.streamType ?: StreamType.INVALID.castRawValue),
                        "title" to (media?.metadata?.getString(MediaMetadata.KEY_TITLE) ?: ""),
                        "subTitle" to media?.metadata?.getString(MediaMetadata.KEY_SUBTITLE),
                        "imageUrl" to media?.metadata?.images?.firstOrNull()?.url?.toString(),
                        "customData" to media?.customData?.toString()
                    )
                )
            }
        }

        data class CastDeviceStateChanged(val state: Int) : Event() {
            override fun toMap() = hashMapOf<String, Any?>("type" to "deviceStateChanged", "state" to state)
        }

        data class CastSessionStateChanged(val state: CastSessionState) : Event() {
            override fun toMap() = hashMapOf<String, Any?>("type" to "sessionStateChanged", "state" to state.rawValue)
        }

        object CastEmergencyStopped : Event() {
            override fun toMap() = hashMapOf<String, Any?>("type" to "emergencyStopped")
        }
    }
}
