/*
 * Runs an ExoPlayer behind a Media3 MediaSession inside a service, driven by custom session
 * commands from controllers. onCreate builds the track selector, player and session in that order,
 * adds an ID3 listener, creates the notification channel and installs the notification provider.
 * MEDIA_ASSET_COMMAND builds a media source from a URI, an optional asset loader, options and
 * metadata, then prepares the player. NOTIFICATION_DATA_COMMAND loads a thumbnail asynchronously
 * and then passes the title, bitmap and tap intent to the provider, and DISPOSE_COMMAND stops the
 * service. The player and session are shared state, released together by dispose on destroy or
 * task removal.
 */
package com.zalberio.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SimpleBitmapLoader

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import com.zalberio.player.data_source.LicenseKeyDataSourceFactory
import com.zalberio.player.data_source.OnlineDataSourceFactory

/**
 * Controllers reach the single session through onGetSession, which returns null once dispose has
 * run.
 */
class PlayerService : MediaSessionService() {

  /**
   * Null before onCreate and after dispose; outside onCreate every use goes through a safe call.
   */
  private var mediaSession: MediaSession? = null

  private var player: ExoPlayer? = null

  private var trackSelector: DefaultTrackSelector? = null

  /**
   * Lazy because it needs this service as its Context; it is first touched when onCreate installs
   * it.
   */
  private val notificationProvider by lazy { PlayerNotificationProvider(this) }

  private val callback = object : MediaSession.Callback {

    override fun onAddMediaItems(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<List<MediaItem>> {
      // Copies requestMetadata.mediaUri into each item's URI so the player has something to load;
      // a null mediaUri leaves the item without one.
      val updatedMediaItems =
        mediaItems.map { mediaItem ->
          mediaItem
            .buildUpon()
            .setUri(mediaItem.requestMetadata.mediaUri)
            .build()
        }
      return Futures.immediateFuture(updatedMediaItems)
    }

    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
      val connectionResult = super.onConnect(session, controller)
      // Keeps the default commands and adds the three custom actions, so controllers are allowed
      // to send them to onCustomCommand.
      val availableSessionCommands =
        connectionResult.availableSessionCommands
          .buildUpon()
          .add(SessionCommand(MEDIA_ASSET_COMMAND, Bundle.EMPTY))
          .add(SessionCommand(NOTIFICATION_DATA_COMMAND, Bundle.EMPTY))
          .add(SessionCommand(DISPOSE_COMMAND, Bundle.EMPTY))
          .build()
      // Player commands pass through unchanged from the default result.
      return MediaSession.ConnectionResult.accept(availableSessionCommands, connectionResult.availablePlayerCommands)
    }

    override fun onCustomCommand(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      customCommand: SessionCommand,
      args: Bundle,
    ): ListenableFuture<SessionResult> {
      // Unknown actions match no branch and still report success.
      when (customCommand.customAction) {
        MEDIA_ASSET_COMMAND -> {
          // Any argument may be absent; setMediaAsset returns early without a URI or options,
          // while the loader, artwork, title and artist stay optional.
          val uri = args.getParcelable(MEDIA_URI) as Uri?
          val assetLoader = args.getParcelable(ASSET_LOADER) as PlayerAssetLoader?
          val options = args.getParcelable(PLAYER_OPTIONS) as PlayerOptions?
          val artworkUri = args.getParcelable(MEDIA_METADATA_ARTWORK_URI) as Uri?
          val title = args.getString(MEDIA_METADATA_TITLE)
          val artist = args.getString(MEDIA_METADATA_ARTIST)
          setMediaAsset(uri, assetLoader, options, artworkUri, title, artist)
        }

        // Only stops the service; the player and session are released in onDestroy through
        // dispose.
        DISPOSE_COMMAND -> stopSelf()
        NOTIFICATION_DATA_COMMAND -> {
          val pendingIntent = args.getParcelable(PENDING_INTENT) as PendingIntent?
          val notificationDataSet = args.getParcelable(NOTIFICATION_DATA_SET) as PlayerNotificationDataSet?
          updateNotification(session, pendingIntent, notificationDataSet)
        }
      }
      // Reports success at once for every action, even when setMediaAsset or updateNotification
      // returned early or a thumbnail is still loading.
      return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }
  }

  /**
   * The channel id and name match getNotificationChannelInfo in PlayerNotificationProvider, and
   * low importance keeps it silent.
   */
  private fun createNotificationChannel() {
    val notificationManager = NotificationManagerCompat.from(this)
    val notificationChannel =
      NotificationChannel("PLAYER_NOTIFICATION_CHANNEL", "Player", NotificationManager.IMPORTANCE_LOW)
    notificationManager.createNotificationChannel(notificationChannel)
  }

  /**
   * Releases the player before the session and nulls both, so later safe calls do nothing; the
   * second call that follows task removal then destroy finds both null and does nothing.
   */
  private fun dispose() {
    player?.release()
    mediaSession?.release()
    player = null
    mediaSession = null
  }

  private fun setMediaAsset(
    uri: Uri?,
    assetLoader: PlayerAssetLoader?,
    options: PlayerOptions?,
    artworkUri: Uri?,
    title: String?,
    artist: String?,
  ) {
    // Nothing is loaded without both a URI and options.
    if (uri == null) return
    if (options == null) return

    val baseDataSourceFactory: DataSource.Factory
    // HTTP(S) sources get an HTTP factory with a fixed user agent and cross-protocol redirects
    // allowed, for example http to https; other schemes such as file or content use
    // DefaultDataSource.
    if (uri.isHttp()) {
      baseDataSourceFactory = DefaultHttpDataSource.Factory()
      baseDataSourceFactory.setUserAgent(USER_AGENT)
      baseDataSourceFactory.setAllowCrossProtocolRedirects(true)
    } else {
      baseDataSourceFactory = DefaultDataSource.Factory(this)
    }

    // With an asset loader, the base factory is wrapped by OnlineDataSourceFactory, which also
    // receives a LicenseKeyDataSourceFactory built from the loader's encryptionKey and the
    // loader's scheme.
    val dataSourceFactory =
      if (assetLoader != null) {
        val encryptionKey = assetLoader.encryptionKey
        val licenseKeyDataSourceFactory = LicenseKeyDataSourceFactory(encryptionKey, true)
        OnlineDataSourceFactory(baseDataSourceFactory, licenseKeyDataSourceFactory, assetLoader.scheme)
      } else baseDataSourceFactory

    // Null fields are allowed; this metadata travels inside the MediaItem that buildMediaSource
    // creates.
    val metadata =
      MediaMetadata.Builder().apply {
        setArtworkUri(artworkUri)
        setTitle(title)
        setArtist(artist)
      }
        .build()
    // buildMediaSource throws for types other than HLS and progressive, so a DASH .mpd URI fails
    // here.
    val source = buildMediaSource(dataSourceFactory, uri, metadata)

    // The movie content type is applied to every source, whatever it actually contains.
    val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()

    // Replaces whatever source was set before; prepare then starts loading the new one.
    player?.setMediaSource(source)
    // Audio focus is only handled when not mixing with other apps
    player?.setAudioAttributes(audioAttributes, !options.mixWithOthers)
    player?.prepare()
  }

  private fun setNotificationData(
    intent: PendingIntent?,
    notificationDataSet: PlayerNotificationDataSet?,
    bitmap: Bitmap?,
  ) {
    // The provider only caches these values, so the update trigger below is what makes them
    // visible.
    notificationProvider.setNotificationData(
      intent,
      notificationDataSet?.title,
      bitmap,
    )
    triggerNotificationUpdate()
  }

  private fun updateNotification(
    session: MediaSession,
    intent: PendingIntent?,
    notificationDataSet: PlayerNotificationDataSet?,
  ) {
    // Both the intent and the data set are required; otherwise the notification is left unchanged.
    if (intent == null) return
    if (notificationDataSet == null) return
    val thumbnailImageUrl = notificationDataSet.thumbnailImageUrl
    // With a thumbnail URL, the bitmap is loaded through the session's bitmap loader and the
    // provider is updated on the main thread when loading ends; without one, it is updated at once
    // with no large icon.
    if (thumbnailImageUrl != null) {
      val bitmapFuture = session.bitmapLoader.loadBitmap(Uri.parse(thumbnailImageUrl))
      Futures.addCallback(
        bitmapFuture,
        object : FutureCallback<Bitmap?> {

          override fun onSuccess(bitmap: Bitmap?) {
            setNotificationData(intent, notificationDataSet, bitmap)
          }

          override fun onFailure(t: Throwable) {
            // A failed load still updates the title and intent, just without the icon.
            setNotificationData(intent, notificationDataSet, null)
          }
        },
        ContextCompat.getMainExecutor(this),
      )
    } else {
      setNotificationData(intent, notificationDataSet, null)
    }
  }

  override fun onCreate() {
    super.onCreate()

    // Order matters: the track selector must exist before the player is built, and the player
    // before the session that wraps it.
    trackSelector =
      DefaultTrackSelector(this).apply {
        val parametersBuilder =
          parameters.buildUpon().apply {
            // A text track's default flag no longer causes it to be selected on that basis alone.
            setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
          }
        setParameters(parametersBuilder.build())
      }

    // The non-null assertion holds because trackSelector was assigned just above.
    player =
      ExoPlayer.Builder(this)
        .setTrackSelector(trackSelector!!)
        .build()

    // updateNotification later reaches this SimpleBitmapLoader through session.bitmapLoader.
    mediaSession =
      MediaSession.Builder(this, player!!)
        .setBitmapLoader(SimpleBitmapLoader())
        .setCallback(callback)
        .build()

    // A MediaController gets no onMetadata, so each ID3 text frame goes to every controller as a
    // custom command.
    player!!.addListener(object : Player.Listener {
      override fun onMetadata(metadata: Metadata) {
        // Only the first value of each frame is sent; for example, a TIT2 frame with values [a, b]
        // broadcasts ID3_ID=TIT2 and ID3_VALUE=a.
        metadata.getEntriesOfType(TextInformationFrame::class.java).forEach { frame ->
          val args = bundleOf(ID3_ID to frame.id, ID3_VALUE to frame.values.first())
          // After dispose the session is null and nothing is broadcast.
          mediaSession?.broadcastCustomCommand(SessionCommand(ID3_METADATA_COMMAND, Bundle.EMPTY), args)
        }
      }
    })

    // The channel must exist before the provider's notifications are posted on it.
    createNotificationChannel()

    setMediaNotificationProvider(notificationProvider)
  }

  override fun onDestroy() {
    // Releases the player and session before the superclass tears the service down.
    dispose()
    super.onDestroy()
  }

  /**
   * Every controller gets the same session, or null after dispose.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Removing the app's task releases playback and stops the service.
    dispose()
    stopSelf()
  }

  /**
   * Controllers must use these same strings as bundle keys and SessionCommand actions.
   */
  companion object {

    const val MEDIA_ASSET_COMMAND = "MEDIA_ASSET_COMMAND"

    const val PLAYER_OPTIONS = "PLAYER_OPTIONS"

    const val DISPOSE_COMMAND = "DISPOSE_COMMAND"

    const val NOTIFICATION_DATA_COMMAND = "NOTIFICATION_DATA_COMMAND"

    const val MEDIA_URI = "MEDIA_URI"

    const val ASSET_LOADER = "ASSET_LOADER"

    const val MEDIA_METADATA_TITLE = "MEDIA_METADATA_TITLE"

    const val MEDIA_METADATA_ARTIST = "MEDIA_METADATA_ARTIST"

    const val MEDIA_METADATA_ARTWORK_URI = "MEDIA_METADATA_ARTWORK_URI"

    const val NOTIFICATION_DATA_SET = "NOTIFICATION_DATA_SET"

    const val PENDING_INTENT = "PENDING_INTENT"

    const val ID3_METADATA_COMMAND = "ID3_METADATA_COMMAND"

    const val ID3_ID = "ID3_ID"

    const val ID3_VALUE = "ID3_VALUE"
  }
}

/**
 * Sent as the HTTP user agent for HTTP(S) sources.
 */
private const val USER_AGENT = "ExoPlayer"

private fun Uri.isHttp(): Boolean {
    val scheme = this.scheme ?: return false
    // Any scheme starting with http matches, so the https check adds nothing; scheme case is not
    // normalised, so "HTTP" returns false, and a URI with no scheme returns false.
    return scheme.startsWith("http") || scheme.startsWith("https")
}

private fun buildMediaSource(
    dataSourceFactory: DataSource.Factory,
    uri: Uri,
    mediaMetadata: MediaMetadata,
): MediaSource {
    // Util.inferContentType picks the source from the URI: a path ending in .m3u8 gives TYPE_HLS,
    // while an .mp3 gives TYPE_OTHER; DASH, SmoothStreaming and RTSP fall to the else branch and
    // throw.
    return when (val mediaType = Util.inferContentType(uri)) {
        // HLS gets an explicit M3U8 MIME type, and both branches share PlayerErrorHandlingPolicy
        // for load errors.
        C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(PlayerErrorHandlingPolicy())
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setMediaMetadata(mediaMetadata)
                    .build()
            )

        C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(PlayerErrorHandlingPolicy())
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(uri)
                    .setMediaMetadata(mediaMetadata)
                    .build()
            )

        else -> throw IllegalStateException("Unsupported format: $mediaType")
    }
}
