/*
 * Relays Cast framework state to Dart over an event channel. Construction registers one inner
 * EventListener as the channel's stream handler, cast state listener, session manager listener and
 * custom message listener, and dispose removes each of these registrations and ends the stream.
 * Session start and resume attach a RemoteMediaClient callback and the custom-namespace message
 * handler, while session end and start failure detach the callback. Every event, success or error,
 * goes through CastEventSink, whose delegate is set in onListen and cleared in onCancel.
 */
package com.zalberio.bunkyo.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import io.flutter.Log
import io.flutter.plugin.common.EventChannel

class CastEventDispatcher(
    private val castContext: CastContext,
    private val eventChannel: EventChannel,
    private val customMessageChannelHandler: CustomMessageChannelHandler,
) {

    private companion object {
        const val TAG = "CastEventDispatcher"
    }

    /**
     * The client whose callback is currently registered, kept so that the same instance can be
     * unregistered later; null while no session has attached one.
     */
    private var remoteMediaClient: RemoteMediaClient? = null

    private val eventSink = CastEventSink()
    private val eventListener = EventListener()

    private val remoteMediaClientCallback = object : RemoteMediaClient.Callback() {

        override fun onStatusUpdated() {
            // With no client attached, the state is reported as unknown instead of being skipped.
            val playerState = remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
            Log.v(TAG, "onStatusUpdated : $playerState")
            eventSink.success(CastEventSink.Event.CastPlayerStateChanged(playerState))
        }

        override fun onMediaError(mediaError: MediaError) {
            eventListener.onMediaError(mediaError)
        }

        override fun onQueueStatusUpdated() {
            // Nothing is emitted when there is no client or no current queue item; the title is
            // only logged.
            val queueItem = remoteMediaClient?.currentItem ?: return
            val metadata = queueItem.media?.metadata
            val title = metadata?.getString(MediaMetadata.KEY_TITLE)
            Log.v(TAG, "onQueueStatusUpdated : $title")
            eventSink.success(CastEventSink.Event.CastMediaQueueItemChanged(queueItem))
        }
    }

    /**
     * Registration happens at construction, so events can flow right away and stay registered
     * until dispose is called.
     */
    init {
        Log.v(TAG, "Initialize CastEventDispatcher")
        eventChannel.setStreamHandler(eventListener)
        castContext.addCastStateListener(eventListener)
        castContext.sessionManager.addSessionManagerListener(eventListener, CastSession::class.java)
        customMessageChannelHandler.setListener(eventListener)
    }

    /**
     * Called before every new attachment so that the callback is never left on an old client or
     * registered twice.
     */
    private fun clearRemoteClientCallbacks() {
        remoteMediaClient?.unregisterCallback(remoteMediaClientCallback)
        remoteMediaClient = null
    }

    fun dispose() {
        eventSink.endOfStream()
        eventChannel.setStreamHandler(null)
        castContext.removeCastStateListener(eventListener)
        clearRemoteClientCallbacks()
        customMessageChannelHandler.setListener(null)
        castContext.sessionManager.removeSessionManagerListener(eventListener, CastSession::class.java)
    }

    /**
     * Lets code outside the client callback report media errors, which reach Dart as the same
     * "mediaError" error event.
     */
    fun onMediaError(mediaError: MediaError) {
        eventListener.onMediaError(mediaError)
    }

    /**
     * One object fills all four listener roles, so each registration in init and dispose passes
     * this same instance.
     */
    inner class EventListener : CastSessionListenerAdapter(),
        EventChannel.StreamHandler, CastStateListener, CustomMessageChannelHandler.Listener {

        override fun onCancel(arguments: Any?) {
            eventSink.setDelegate(null)
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            eventSink.setDelegate(events)
        }

        override fun onCastStateChanged(state: Int) {
            Log.v(TAG, "onCastStateChanged(state: $state)")
            eventSink.success(CastEventSink.Event.CastDeviceStateChanged(state))
        }

        /**
         * Detaches the client callback and the message receiver before sending ENDED, so no late
         * status events follow the end.
         */
        override fun onSessionEnded(session: CastSession, error: Int) {
            Log.v(TAG, "onSessionEnded(error: $error)")
            clearRemoteClientCallbacks()
            // This namespace must match the one registered in onSessionStarted and onSessionResumed,
            // or the callbacks stay attached.
            session.removeMessageReceivedCallbacks(CustomMessageChannelHandler.NAMESPACE)
            customMessageChannelHandler.onCastSessionEnded()
            eventSink.success(CastEventSink.Event.CastSessionStateChanged(CastSessionState.ENDED))
        }

        /**
         * A resume failure reaches Dart as an error event rather than a session state change, and
         * it leaves any attached callback in place.
         */
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            Log.v(TAG, "onSessionResumeFailed(error: $error)")
            eventSink.error("sessionResumeFailed", "error=$error")
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            Log.v(TAG, "onSessionResumed(wasSuspended: $wasSuspended)")
            // A session resumed after the app restarted was never started here, so the client
            // callback and the custom channel are registered as onSessionStarted does.
            clearRemoteClientCallbacks()
            // If the session has no remote media client, the field stays null and status and queue
            // updates are not received.
            remoteMediaClient = session.remoteMediaClient?.also { it.registerCallback(remoteMediaClientCallback) }
            // A registration failure is only logged, so RESUMED is still sent even without custom
            // messages.
            try {
                session.setMessageReceivedCallbacks(CustomMessageChannelHandler.NAMESPACE, customMessageChannelHandler)
            } catch (e: Exception) {
                Log.e(TAG, "CastSession#setMessageReceivedCallbacks failed", e)
            }
            eventSink.success(CastEventSink.Event.CastSessionStateChanged(CastSessionState.RESUMED))
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            Log.v(TAG, "onSessionStartFailed(error: $error)")
            // Drops any callback left from an earlier session, since no new client is attached on
            // failure.
            clearRemoteClientCallbacks()
            eventSink.error("sessionStartFailed", "error=$error")
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            Log.v(TAG, "onSessionStarted(sessionId=$sessionId)")
            clearRemoteClientCallbacks()
            remoteMediaClient = session.remoteMediaClient?.also { client ->
                client.registerCallback(remoteMediaClientCallback)
            }
            try {
                session.setMessageReceivedCallbacks(
                    CustomMessageChannelHandler.NAMESPACE,
                    customMessageChannelHandler
                )
            } catch (e: Exception) {
                Log.e(TAG, "CastSession#setMessageReceivedCallbacks failed", e)
            }
            eventSink.success(CastEventSink.Event.CastSessionStateChanged(CastSessionState.STARTED))
        }

        /**
         * Suspension keeps the client callback and message receiver attached, so a later resume
         * registers them again after clearing.
         */
        override fun onSessionSuspended(session: CastSession, reason: Int) {
            Log.v(TAG, "onSessionSuspended(reason: $reason)")
            eventSink.success(CastEventSink.Event.CastSessionStateChanged(CastSessionState.SUSPENDED))
        }

        override fun onEmergencyStopped() {
            eventSink.success(CastEventSink.Event.CastEmergencyStopped)
        }

        fun onMediaError(mediaError: MediaError) {
            Log.i(TAG, "onMediaError. type=${mediaError.type}, code=${mediaError.detailedErrorCode}")
            // Only the error type is sent to Dart; the detailed error code appears only in the
            // log.
            eventSink.error("mediaError", "error=${mediaError.type}")
        }
    }
}
