package com.zalberio.player

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Surface

import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player as Media3Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import com.zalberio.player.core.EventQueue
import com.zalberio.player.core.EventStreamHandler

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

/**
 * One Flutter video player. It drives PlayerService's ExoPlayer through a MediaController and
 * sends its events on the given EventChannel. Before the controller connects, calls do nothing and
 * getters return empty values.
 */
class Player(
  private val context: Context,
  private val activity: Activity,
  private val textureEntry: TextureRegistry.SurfaceTextureEntry,
  eventChannel: EventChannel,
  private val mediaSource: String,
  private val assetLoader: PlayerAssetLoader?,
  private val mediaMetadata: PlayerMediaMetadata,
  private val options: PlayerOptions,
) {

  /** One track of a group; its index in textTracks or audioTracks is what set_*_track takes. */
  class Track(val format: Format, val isSelected: Boolean, val selectionOverride: TrackSelectionOverride)

  private val eventQueue = EventQueue()

  private var controller: MediaController? = null

  private var surface: Surface? = null

  private val listener = object : MediaController.Listener, Media3Player.Listener {
    // One status per batch of changes, so a state change and an isPlaying change that arrive
    // together give one event. A player error is reported instead of the idle state it causes.
    override fun onEvents(player: Media3Player, events: Media3Player.Events) {
      val error = player.playerError
      if (events.contains(Media3Player.EVENT_PLAYER_ERROR) && error != null) {
        eventQueue.success(PlayerEvent.UpdateStatus(PlayerStatus.Error(PlayerError.Failed(error))))
      } else if (events.containsAny(Media3Player.EVENT_IS_PLAYING_CHANGED, Media3Player.EVENT_PLAYBACK_STATE_CHANGED)) {
        eventQueue.success(PlayerEvent.UpdateStatus(PlayerStatus.of(player.isPlaying, player.playbackState)))
      }
    }

    override fun onCues(cueGroup: CueGroup) {
      eventQueue.success(PlayerEvent.SubtitleOutput(cueGroup.cues.mapNotNull { it.text }.joinToString("\n")))
    }

    // PlayerService passes on each ID3 text frame that its ExoPlayer reads.
    override fun onCustomCommand(
      controller: MediaController,
      command: SessionCommand,
      args: Bundle,
    ): ListenableFuture<SessionResult> {
      if (command.customAction == PlayerService.ID3_METADATA_COMMAND) {
        eventQueue.success(
          PlayerEvent.Id3TextMetadataOutput(
            args.getString(PlayerService.ID3_ID).orEmpty(),
            args.getString(PlayerService.ID3_VALUE).orEmpty(),
          )
        )
      }
      return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }
  }

  private val controllerFuture =
    MediaController.Builder(context, SessionToken(context, ComponentName(context, PlayerService::class.java)))
      .setListener(listener)
      .buildAsync()

  init {
    eventChannel.setStreamHandler(EventStreamHandler(eventQueue))
    // A future cancelled by dispose() never connects.
    controllerFuture.addListener(
      { if (!controllerFuture.isCancelled) onConnected(controllerFuture.get()) },
      ContextCompat.getMainExecutor(context),
    )
  }

  private fun onConnected(controller: MediaController) {
    this.controller = controller
    controller.addListener(listener)
    surface = Surface(textureEntry.surfaceTexture()).also { controller.setVideoSurface(it) }
    controller.sendCustomCommand(
      SessionCommand(PlayerService.MEDIA_ASSET_COMMAND, Bundle.EMPTY),
      Bundle().apply {
        putParcelable(PlayerService.MEDIA_URI, Uri.parse(mediaSource))
        putParcelable(PlayerService.ASSET_LOADER, assetLoader)
        putParcelable(PlayerService.PLAYER_OPTIONS, options)
        putParcelable(PlayerService.MEDIA_METADATA_ARTWORK_URI, mediaMetadata.artworkUri?.let(Uri::parse))
        putString(PlayerService.MEDIA_METADATA_TITLE, mediaMetadata.title)
        putString(PlayerService.MEDIA_METADATA_ARTIST, mediaMetadata.artist)
      },
    )
    val intent = PendingIntent.getActivity(
      context,
      0,
      Intent(context, activity.javaClass),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    controller.sendCustomCommand(
      SessionCommand(PlayerService.NOTIFICATION_DATA_COMMAND, Bundle.EMPTY),
      Bundle().apply {
        putParcelable(PlayerService.PENDING_INTENT, intent)
        putParcelable(
          PlayerService.NOTIFICATION_DATA_SET,
          PlayerNotificationDataSet(mediaMetadata.title, mediaMetadata.artworkUri),
        )
      },
    )
  }

  val isPlaying: Boolean
    get() = controller?.isPlaying ?: false

  /** An unknown duration (a live stream, or not yet prepared) is 0. */
  val position: PlayerPosition
    get() = controller?.run { PlayerPosition(currentPosition, duration.takeIf { it != C.TIME_UNSET } ?: 0) }
      ?: PlayerPosition(0, 0)

  val textTracks: List<Track>
    get() = tracks(C.TRACK_TYPE_TEXT)

  val audioTracks: List<Track>
    get() = tracks(C.TRACK_TYPE_AUDIO)

  val presentationSize: Size
    get() = controller?.videoSize?.let { Size(it.width, it.height) } ?: Size(0, 0)

  /** Epoch milliseconds, when the window has a start time (HLS EXT-X-PROGRAM-DATE-TIME). */
  val currentDate: Long?
    get() = controller?.run {
      if (currentTimeline.isEmpty) return null
      val windowStartTimeMs = currentTimeline.getWindow(currentMediaItemIndex, Timeline.Window()).windowStartTimeMs
      if (windowStartTimeMs == C.TIME_UNSET) null else windowStartTimeMs + currentPosition
    }

  private fun tracks(trackType: Int): List<Track> =
    controller?.currentTracks?.groups.orEmpty().filter { it.type == trackType }.flatMap { group ->
      (0 until group.length).map {
        Track(group.getTrackFormat(it), group.isTrackSelected(it), TrackSelectionOverride(group.mediaTrackGroup, it))
      }
    }

  fun play() {
    controller?.play()
  }

  fun pause() {
    controller?.pause()
  }

  fun resumeLive() {
    controller?.seekToDefaultPosition()
  }

  fun sendBufferingUpdated() {
    val controller = controller ?: return
    eventQueue.success(
      PlayerEvent.BufferingUpdated(
        listOf(listOf(controller.currentPosition.toDouble(), controller.bufferedPosition.toDouble()))
      )
    )
  }

  fun seekTo(position: Double) {
    controller?.seekTo(position.toLong())
  }

  fun setVolume(volume: Double) {
    controller?.volume = volume.toFloat()
  }

  fun setPlaybackSpeed(speed: Double) {
    controller?.setPlaybackSpeed(speed.toFloat())
  }

  fun setMaxBitrate(bitrate: Int?) {
    controller?.run {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setMaxVideoBitrate(bitrate ?: Int.MAX_VALUE).build()
    }
  }

  fun setMaxResolution(width: Int?, height: Int?) {
    controller?.run {
      trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setMaxVideoSize(width ?: Int.MAX_VALUE, height ?: Int.MAX_VALUE)
        .build()
    }
  }

  /** Null turns text off; a track turns text back on. */
  fun setTextTrack(index: Int?) {
    val controller = controller ?: return
    val builder = controller.trackSelectionParameters.buildUpon()
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, index == null)
    if (index != null) builder.setOverrideForType(textTracks[index].selectionOverride)
    controller.trackSelectionParameters = builder.build()
  }

  /** Null puts audio back to automatic selection. */
  fun setAudioTrack(index: Int?) {
    val controller = controller ?: return
    val builder = controller.trackSelectionParameters.buildUpon()
    if (index == null) builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
    else builder.setOverrideForType(audioTracks[index].selectionOverride)
    controller.trackSelectionParameters = builder.build()
  }

  fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    eventQueue.success(
      if (isInPictureInPictureMode) PlayerEvent.StartPictureInPicture else PlayerEvent.StopPictureInPicture
    )
  }

  fun dispose() {
    controller?.sendCustomCommand(SessionCommand(PlayerService.DISPOSE_COMMAND, Bundle.EMPTY), Bundle.EMPTY)
    // Releases a connected controller, or cancels the connection still under way.
    MediaController.releaseFuture(controllerFuture)
    controller = null
    surface?.release()
    textureEntry.release()
    eventQueue.dispose()
  }
}
