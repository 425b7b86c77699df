/*
 * Bridges Flutter to the Google Cast SDK on Android: Dart code sends JSON strings over named
 * BasicMessageChannels, and each channel decodes the request, calls the matching CastPlugin method
 * and replies with a JSON envelope. The plugin methods act on the shared CastContext's current
 * cast session and its RemoteMediaClient, and quietly do nothing or return defaults when there is
 * no session. The plugin object holds the channel state and the event dispatcher while it is
 * attached to an engine, and holds the activity binding while it is attached to an activity. The
 * dialog methods need that activity. Queue-load errors go to the dispatcher, and audio-language
 * requests go to the custom message handler.
 */
package com.zalberio.bunkyo.cast

import android.content.Context
import android.net.Uri

import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.zalberio.bunkyo.cast.message.CastDeviceMessage
import com.zalberio.bunkyo.cast.message.CastDeviceStateMessage
import com.zalberio.bunkyo.cast.message.CastMediaQueueItem
import com.zalberio.bunkyo.cast.message.EmptyMessage
import com.zalberio.bunkyo.cast.message.LanguageListMessage
import com.zalberio.bunkyo.cast.message.LanguageMessage
import com.zalberio.bunkyo.cast.message.MediaSessionInfoMessage
import com.zalberio.bunkyo.cast.message.PlaybackSpeedMessage
import com.zalberio.bunkyo.cast.message.PositionMessage
import com.zalberio.bunkyo.cast.message.QueueLoadMessage
import com.zalberio.bunkyo.cast.message.StreamType
import com.zalberio.player.core.ActionDisposable
import com.zalberio.player.core.CompositeDisposable

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StringCodec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

import org.json.JSONObject

/**
 * Each engine attachment creates a new FlutterState and CastEventDispatcher, and each detachment
 * drops them, so state and castEventDispatcher are non-null only between those two callbacks.
 */
class CastPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, CastPluginInterface, ActivityAware {
    /**
     * Owns the registered message handlers; replaced on every engine attach and set to null on
     * detach.
     */
    private var state: FlutterState? = null
    /**
     * Receives media errors from queueLoad; built from the shared CastContext in
     * onAttachedToEngine.
     */
    private var castEventDispatcher: CastEventDispatcher? = null
    /**
     * Set only while an activity is attached; showCastDialog does nothing while it is null.
     */
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Created once with the plugin, so it outlives engine attachments, and both the event
     * dispatcher and the audio-language methods use it.
     */
    private val customMessageChannelHandler: CustomMessageChannelHandler =
        CustomMessageChannelHandler()

    /**
     * All real calls arrive on the BasicMessageChannels set up by FlutterState, so every
     * MethodChannel call is answered as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * The message channels are registered before the CastContext is fetched, so Dart requests can
     * reach the plugin as soon as this method starts to build the dispatcher.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val state =
            FlutterState(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
        state.configureChannel()
        this.state = state

        // Passing the application context lets the Cast SDK create the shared instance on first
        // use; the no-argument getSharedInstance calls elsewhere depend on this having already
        // run.
        val castContext = CastContext.getSharedInstance(flutterPluginBinding.applicationContext)
        castEventDispatcher = CastEventDispatcher(
            castContext,
            EventChannel(flutterPluginBinding.binaryMessenger, CAST_EVENT_CHANNEL_NAME),
            customMessageChannelHandler
        )
    }

    /**
     * Clears every registered message handler first, then disposes the dispatcher, and nulls both
     * so that a later attach starts clean.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        state?.disposeChannel()
        state = null

        castEventDispatcher?.dispose()
        castEventDispatcher = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * A configuration change is handled like a full detach, so dialogs cannot be shown until
     * onReattachedToActivityForConfigChanges stores the new binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    /**
     * Does nothing without an attached activity or while the activity is in picture-in-picture
     * mode. Otherwise it chooses between the controller and chooser dialogs depending on whether a
     * cast session exists.
     */
    override fun showCastDialog() {
        val activity = activityBinding?.activity ?: return
        if (activity.isInPictureInPictureMode) return

        if (CastContext.getSharedInstance()?.sessionManager?.currentCastSession != null) {
            // セッションが存在する場合はデバイス切断用のダイアログ
            MediaRouteControllerDialog(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar).show()
        } else {
            // セッションが存在しない場合は Cast デバイス検索・選択用のダイアログ
            CastContext.getSharedInstance()?.mergedSelector?.also { mediaRouteSelector ->
                MediaRouteChooserDialog(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar).apply {
                    // Lets a tap outside the chooser dismiss it without picking a route.
                    setCanceledOnTouchOutside(true)
                    // Uses the CastContext's merged selector, so the chooser lists only routes
                    // that the Cast framework accepts; if that selector is null, no dialog is
                    // shown.
                    routeSelector = mediaRouteSelector
                }.show()
            }
        }
    }

    /**
     * Asks the receiver to stop playback and ends the session, stopping casting on the receiver,
     * only once the stop request completes. If there is no session or media client, the session is
     * ended at once. If there is no CastContext or session manager, the method returns without
     * doing anything.
     */
    override fun stopCasting() {
        val sessionManager = CastContext.getSharedInstance()?.sessionManager ?: return
        val remoteMediaClient = sessionManager.currentCastSession?.remoteMediaClient
        // setResultCallback returns Unit, so the run branch is taken only when the chain before it
        // is null, never after a stop request has been sent.
        remoteMediaClient?.stop()?.setResultCallback { _: RemoteMediaClient.MediaChannelResult ->
            sessionManager.endCurrentSession(true)
        } ?: run {
            sessionManager.endCurrentSession(true)
        }
    }

    /**
     * Turns each queue entry into a MediaQueueItem whose MediaInfo uses contentUrl both as the
     * content ID and as the content URL, then loads the whole queue with repeat off. A missing
     * startIndex starts at item 0, a missing playPosition starts at 0, and missing custom data is
     * sent as an empty JSONObject.
     */
    override fun queueLoad(message: QueueLoadMessage) {
        val remoteMediaClient =
            CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
                ?: return

        remoteMediaClient
            .queueLoad(
                message.queue.map { item ->
                    MediaQueueItem.Builder(
                        MediaInfo.Builder(item.contentUrl)
                            .setContentUrl(item.contentUrl)
                            .setContentType(item.contentType)
                            .setStreamType(item.castStreamType)
                            .setMetadata(MediaMetadata().also { metadata ->
                                metadata.putString(MediaMetadata.KEY_TITLE, item.title)
                                // The subtitle is added only when present, so media without one
                                // has no KEY_SUBTITLE entry.
                                item.subTitle?.let {
                                    metadata.putString(MediaMetadata.KEY_SUBTITLE, it)
                                }
                                // Only one image is attached per item, parsed from the given URL
                                // string.
                                item.imageUrl?.let {
                                    metadata.addImage(WebImage(Uri.parse(it)))
                                }
                            })
                            .setCustomData(item.customDataJson ?: JSONObject())
                            .build()
                    ).build()
                }.toTypedArray(),
                message.startIndex ?: 0,
                MediaStatus.REPEAT_MODE_REPEAT_OFF,
                message.playPosition ?: 0L,
                message.customDataJson ?: JSONObject()
            )
            .setResultCallback { result: RemoteMediaClient.MediaChannelResult ->
                result.mediaError?.let {
                    // Only failures that carry a MediaError are forwarded; a failure without one
                    // is dropped here.
                    castEventDispatcher?.onMediaError(it)
                }
            }
    }

    /**
     * play is sent only when the client does not report playing, so paused, buffering or idle
     * media are asked to play, and media that is already playing is left alone.
     */
    override fun play() {
        CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient?.let {
            if (!it.isPlaying) {
                it.play()
            }
        }
    }

    /**
     * pause is sent only when the client does not already report paused.
     */
    override fun pause() {
        CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient?.let {
            if (!it.isPaused) {
                it.pause()
            }
        }
    }

    /**
     * The incoming position is cut to a whole number of Cast SDK milliseconds, for example 12345.9
     * becomes 12345, and the current play or pause state is kept.
     */
    override fun seekTo(message: PositionMessage) {
        val remoteMediaClient =
            CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
                ?: return
        remoteMediaClient.seek(
            MediaSeekOptions.Builder()
                .setPosition(message.position.toLong())
                .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                .build()
        )
    }

    /**
     * Returns the position and the duration, both as doubles, and returns (0.0, 0.0) when there is
     * no media client. For live streams the duration is the width of the seekable window, for
     * example end 360000 minus start 60000 gives 300000. Other streams use streamDuration. A
     * missing item or duration yields 0.0.
     */
    override fun getPosition(): PositionMessage {
        val remoteMediaClient =
            CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
                ?: return PositionMessage(0.0, 0.0)
        return PositionMessage(
            remoteMediaClient.approximateStreamPosition.toDouble(),
            when (remoteMediaClient.currentItem?.media?.streamType) {
                MediaInfo.STREAM_TYPE_LIVE -> remoteMediaClient.approximateLiveSeekableRangeEnd -
                        remoteMediaClient.approximateLiveSeekableRangeStart

                else -> remoteMediaClient.currentItem?.media?.streamDuration
            }?.toDouble() ?: 0.0
        )
    }

    /**
     * Passes the SDK's CastState integer through unchanged, and uses NO_DEVICES_AVAILABLE when
     * there is no CastContext.
     */
    override fun getCastDeviceState(): CastDeviceStateMessage {
        return CastDeviceStateMessage(
            CastContext.getSharedInstance()?.castState ?: CastState.NO_DEVICES_AVAILABLE
        )
    }

    /**
     * Uses let rather than ?.let, so a message is returned even without a session, with both model
     * name and friendly name null.
     */
    override fun getCastDevice(): CastDeviceMessage {
        return CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.castDevice.let {
            CastDeviceMessage(
                it?.modelName,
                it?.friendlyName
            )
        }
    }

    override fun getMediaSessionInfo(): MediaSessionInfoMessage {
        val remoteMediaClient =
            CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
        // Without a media client the player state falls back to PLAYER_STATE_UNKNOWN, which the
        // mapping below turns into NONE.
        val playerState = remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
        // LOADING, PLAYING, PAUSED and BUFFERING count as an active session. IDLE, UNKNOWN and any
        // other value count as NONE, for example an idle client after playback ends reports NONE.
        val sessionState = when (playerState) {
            MediaStatus.PLAYER_STATE_LOADING,
            MediaStatus.PLAYER_STATE_PLAYING,
            MediaStatus.PLAYER_STATE_PAUSED,
            MediaStatus.PLAYER_STATE_BUFFERING -> CastSessionState.STARTED

            else -> CastSessionState.NONE
        }.rawValue
        return MediaSessionInfoMessage(
            sessionState,
            playerState,
            remoteMediaClient?.currentItem?.media.let {
                // Always builds an item, even when there is no current media: empty strings for
                // URL, type and title, StreamType.INVALID for the stream type, and null for the
                // optional fields. The first image's URL and the custom data JSON are sent back as
                // strings.
                CastMediaQueueItem(
                    it?.contentUrl ?: "",
                    it?.contentType ?: "",
                    it?.streamType ?: StreamType.INVALID.castRawValue,
                    it?.metadata?.getString(MediaMetadata.KEY_TITLE) ?: "",
                    it?.metadata?.getString(MediaMetadata.KEY_SUBTITLE),
                    it?.metadata?.images?.firstOrNull()?.url?.toString(),
                    it?.customData?.toString()
                )
            }
        )
    }

    /**
     * The speed is passed straight to setPlaybackRate with no range check, and nothing happens
     * without a media client.
     */
    override fun setPlaybackSpeed(message: PlaybackSpeedMessage) {
        CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient?.setPlaybackRate(
            message.playbackSpeed
        )
    }

    /**
     * A null language list from the handler becomes an empty list, while the active language is
     * passed on as it is, null included.
     */
    override fun getAudioLanguages(): LanguageListMessage {
        return LanguageListMessage(
            customMessageChannelHandler.getAudioLanguages() ?: listOf(),
            customMessageChannelHandler.getActiveAudioLanguage()
        )
    }

    /**
     * Blank or whitespace-only language codes are ignored, so no track message is sent for them.
     */
    override fun setAudioLanguage(message: LanguageMessage) {
        message.language.takeIf { it.isNotBlank() }?.let {
            customMessageChannelHandler.sendAudioTrackMessage(it)
        }
    }

    private companion object {
        /**
         * The event channel name must match the name the Dart side listens on.
         */
        @Deprecated("bunkyo.cast.KotlinCastApi に置き換え")
        const val CAST_EVENT_CHANNEL_NAME = "com.wrestle-universe/cast/castEvent"
    }

    /**
     * An inner class, so the handlers it registers can call the enclosing plugin's methods
     * directly.
     */
    inner class FlutterState(
        val context: Context,
        val messenger: BinaryMessenger
    ) {
        /**
         * Used here only for its messenger, which every BasicMessageChannel below is built on.
         */
        private val channel: CastMessageChannel = CastMessageChannel(messenger)
        /**
         * Collects one cleanup action for each registered channel so that disposeChannel can
         * unregister them all together.
         */
        private val disposable = CompositeDisposable()

        // Decodes the JSON request, runs the block and replies with a JSON object
        // holding either "result" (the encoded response) or "error"
        private inline fun <reified I, reified O> messageHandler(
            crossinline block: (I) -> O
        ): BasicMessageChannel.MessageHandler<String> =
            BasicMessageChannel.MessageHandler { message, reply ->
                val response = LinkedHashMap<String, JsonElement>()
                // A null message gets a channel-error reply without the block being run.
                if (message == null) {
                    response["error"] = JsonObject(
                        mapOf(
                            "message" to JsonPrimitive("Message must not be null"),
                            "code" to JsonPrimitive("channel-error"),
                            "details" to JsonNull
                        )
                    )
                } else {
                    // Decoding runs before runCatching, so only exceptions thrown by the block
                    // itself are turned into an error entry.
                    val request = Json.decodeFromString(serializer<I>(), message)
                    runCatching { block(request) }
                        .onSuccess {
                            // The result is encoded to JSON text and stored as a string primitive,
                            // so the receiver has to decode the "result" value a second time to
                            // get the object.
                            response["result"] = JsonPrimitive(Json.encodeToString(serializer<O>(), it))
                        }
                        .onFailure { e ->
                            response["error"] = JsonObject(
                                mapOf(
                                    "message" to JsonPrimitive(e.message),
                                    "code" to JsonPrimitive(e.javaClass.simpleName),
                                    "details" to JsonNull
                                )
                            )
                        }
                }
                // When the block runs, exactly one reply is sent, holding either "result" or
                // "error".
                reply.reply(JsonObject(response).toString())
            }

        /**
         * Registers one string channel per ChannelType. Each channel name is a shared prefix plus
         * the type's rawValue, and each registration adds a matching cleanup that clears the
         * handler. Calling it twice without disposeChannel in between would register two cleanups
         * for each channel name.
         */
        fun configureChannel() {
            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.GET_CAST_DEVICE_STATE.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // Requests on this channel carry no data, so they are decoded as EmptyMessage, and
                // the reply wraps the current cast state.
                it.setMessageHandler(messageHandler<EmptyMessage, CastDeviceStateMessage> { getCastDeviceState() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.GET_CAST_DEVICE.rawValue}",
                StringCodec.INSTANCE
            ).also {
                it.setMessageHandler(messageHandler<EmptyMessage, CastDeviceMessage> { getCastDevice() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.GET_MEDIA_SESSION_INFO.rawValue}",
                StringCodec.INSTANCE
            ).also {
                it.setMessageHandler(messageHandler<EmptyMessage, MediaSessionInfoMessage> { getMediaSessionInfo() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.SHOW_CAST_DIALOG.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // Unit output means the reply's result is just the encoding of Unit; opening a
                // dialog sends nothing back.
                it.setMessageHandler(messageHandler<EmptyMessage, Unit> { showCastDialog() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.QUEUE_LOAD.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // The only channel whose request carries a whole queue; errors from the load
                // arrive later through the dispatcher, not in this reply.
                it.setMessageHandler(messageHandler<QueueLoadMessage, Unit> { message -> queueLoad(message) })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.PLAY.rawValue}",
                StringCodec.INSTANCE
            ).also {
                it.setMessageHandler(messageHandler<EmptyMessage, Unit> { play() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.PAUSE.rawValue}",
                StringCodec.INSTANCE
            ).also {
                it.setMessageHandler(messageHandler<EmptyMessage, Unit> { pause() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.SEEK.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // The reply comes back before the receiver confirms the seek, because seekTo does
                // not wait for the result.
                it.setMessageHandler(messageHandler<PositionMessage, Unit> { message -> seekTo(message) })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.GET_POSITION.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // Polled by Dart for the current position and duration; with no session it replies
                // with zeros rather than an error.
                it.setMessageHandler(messageHandler<EmptyMessage, PositionMessage> { getPosition() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.GET_AUDIO_LANGUAGES.rawValue}",
                StringCodec.INSTANCE
            ).also {
                it.setMessageHandler(messageHandler<EmptyMessage, LanguageListMessage> { getAudioLanguages() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.SET_AUDIO_LANGUAGE.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // A blank language still gets a success reply even though nothing is sent.
                it.setMessageHandler(messageHandler<LanguageMessage, Unit> { message -> setAudioLanguage(message) })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.SET_PLAYBACK_SPEED.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // Rates outside the receiver's range are not checked here before being sent.
                it.setMessageHandler(messageHandler<PlaybackSpeedMessage, Unit> { message -> setPlaybackSpeed(message) })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }

            BasicMessageChannel<String>(
                channel.messenger,
                "com.wrestle-universe.CastMessageChannel.${ChannelType.STOP_CASTING.rawValue}",
                StringCodec.INSTANCE
            ).also {
                // The reply is sent before the stop request and the session end complete.
                it.setMessageHandler(messageHandler<EmptyMessage, Unit> { stopCasting() })
                disposable += ActionDisposable { it.setMessageHandler(null) }
            }
        }

        /**
         * Hands every collected cleanup to dispose; this is called from onDetachedFromEngine
         * before the state reference is dropped.
         */
        fun disposeChannel() {
            disposable.dispose()
        }
    }
}
