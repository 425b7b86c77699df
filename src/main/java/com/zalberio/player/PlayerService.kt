package com.zalberio.player

import I2.h_2
import I2.i_2
import I2.o_2

import J0.n_2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.p_2
import androidx.media3.session.s_2

import com.zalberio.player.data_source.LicenseKeyDataSourceFactory
import com.zalberio.player.data_source.OnlineDataSourceFactory

import p0.F_2
import p0.z_2

import x.u_2

import x1.j6
import x1.m6
import x1.t6

import z1.f_2

class PlayerService : s_2() {

  private var mediaSession: p_2? = null

  private var player: ExoPlayer? = null

  private var trackSelector: n_2? = null

  private val notificationManager by lazy { f_2.c_2(this, NOTIFICATION_ID, "PLAYER_NOTIFICATION_CHANNEL").a() }

  private val notificationProvider by lazy { PlayerNotificationProvider(this) }

  private val callback = object : p_2.d_2 {

    override fun onAddMediaItems(
      mediaSession: p_2,
      controller: p_2.g_2,
      mediaItems: MutableList<z_2>,
    ): o_2<List<z_2>> {
      // Items are rebuilt one by one, so list order and size stay the same.
      val updatedMediaItems =
        mediaItems.map { mediaItem ->
          mediaItem
            .a()
            .i(mediaItem.h.a)
            .a()
        }
      return i_2.d(updatedMediaItems)
    }

    override fun onConnect(session: p_2, controller: p_2.g_2): p_2.e_2 {
      val connectionResult = super.onConnect(session, controller)
      // Adds the three custom command names to the set that the default onConnect returns.
      val availableSessionCommands =
        connectionResult.b
          .a()
          .a(j6(MEDIA_ASSET_COMMAND, F.d_2.a()))
          .a(j6(NOTIFICATION_DATA_COMMAND, F.d_2.a()))
          .a(j6(DISPOSE_COMMAND, F.d_2.a()))
          .e()
      return p_2.e_2.a(availableSessionCommands, connectionResult.c)
    }

    override fun onCustomCommand(
      session: p_2,
      controller: p_2.g_2,
      customCommand: j6,
      args: Bundle,
    ): o_2<m6> {
      // Unknown command names match no branch and still get the same result below.
      when (customCommand.b) {
        MEDIA_ASSET_COMMAND -> {
          // Any of these keys may be missing; setMediaAsset returns early if uri or options is
          // null.
          val uri = args.getParcelable(MEDIA_URI) as Uri?
          val assetLoader = args.getParcelable(ASSET_LOADER) as PlayerAssetLoader?
          val options = args.getParcelable(PLAYER_OPTIONS) as PlayerOptions?
          val artworkUri = args.getParcelable(MEDIA_METADATA_ARTWORK_URI) as Uri?
          val title = args.getString(MEDIA_METADATA_TITLE)
          val artist = args.getString(MEDIA_METADATA_ARTIST)
          setMediaAsset(uri, assetLoader, options, artworkUri, title, artist)
        }

        DISPOSE_COMMAND -> stopSelf()
        NOTIFICATION_DATA_COMMAND -> {
          val pendingIntent = args.getParcelable(PENDING_INTENT) as PendingIntent?
          val notificationDataSet = args.getParcelable(NOTIFICATION_DATA_SET) as PlayerNotificationDataSet?
          updateNotification(session, pendingIntent, notificationDataSet)
        }
      }
      return i_2.d(m6(0))
    }
  }

  private fun createNotificationChannel() {
    val notificationManager = u_2.f(this)
    val notificationChannel =
      NotificationChannel("PLAYER_NOTIFICATION_CHANNEL", "Player", NotificationManager.IMPORTANCE_LOW)
    notificationManager.e(notificationChannel)
  }

  /**
   * Running this again does nothing, since both fields are already null.
   */
  private fun dispose() {
    player?.release()
    mediaSession?.s()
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
    // Without a uri or options, nothing is loaded and the current playback is left as it was.
    if (uri == null) return
    if (options == null) return

    val baseDataSourceFactory: u0.f_2.a_2
    // URIs that pass isHttp get their own configured factory; all others use one built from this
    // service.
    if (uri.isHttp()) {
      baseDataSourceFactory = u0.p_2.b_2()
      baseDataSourceFactory.c("ExoPlayer")
      baseDataSourceFactory.b(true)
    } else {
      baseDataSourceFactory = u0.o_2.a_2(this)
    }

    // With an asset loader, reads are wrapped so that its encryptionKey and scheme apply;
    // otherwise the base factory is used directly.
    val dataSourceFactory =
      if (assetLoader != null) {
        val encryptionKey = assetLoader.encryptionKey
        val licenseKeyDataSourceFactory = LicenseKeyDataSourceFactory(encryptionKey, true)
        OnlineDataSourceFactory(baseDataSourceFactory, licenseKeyDataSourceFactory, assetLoader.scheme)
      } else baseDataSourceFactory

    val metadata =
      F_2.b_2().apply {
        S(artworkUri)
        q0(title)
        Q(artist)
      }
        .J()
    val source = buildMediaSource(dataSourceFactory, uri, metadata)

    val audioAttributes = p0.b_2.e_2().c(3).a()

    // After dispose the player is null, and these calls are skipped.
    player?.P(source)
    // Audio focus is only handled when not mixing with other apps
    player?.p0(audioAttributes, !options.mixWithOthers)
    player?.b()
  }

  private fun setNotificationData(
    intent: PendingIntent?,
    notificationDataSet: PlayerNotificationDataSet?,
    bitmap: Bitmap?,
  ) {
    notificationProvider.setNotificationData(
      intent,
      notificationDataSet?.title,
      bitmap,
    )
    notificationManager.o()
  }

  private fun updateNotification(
    session: p_2,
    intent: PendingIntent?,
    notificationDataSet: PlayerNotificationDataSet?,
  ) {
    // Both an intent and a data set are required; otherwise the notification is not changed.
    if (intent == null) return
    if (notificationDataSet == null) return
    val thumbnailImageUrl = notificationDataSet.thumbnailImageUrl
    if (thumbnailImageUrl != null) {
      val bitmapFuture = session.c().b(Uri.parse(thumbnailImageUrl))
      // Callbacks run on the main executor, so the provider's fields are written on the main
      // thread.
      i_2.a(
        bitmapFuture,
        object : h_2<Bitmap?> {

          override fun onSuccess(bitmap: Bitmap?) {
            setNotificationData(intent, notificationDataSet, bitmap)
          }

          // A failed image load still updates the title and intent, just without a bitmap.
          override fun onFailure(t: Throwable) {
            setNotificationData(intent, notificationDataSet, null)
          }
        },
        y.a_2.getMainExecutor(this),
      )
    } else {
      // Without a thumbnail URL, the data is applied at once with no bitmap.
      setNotificationData(intent, notificationDataSet, null)
    }
  }

  override fun onCreate() {
    super.onCreate()

    trackSelector =
      n_2(this).apply {
        val parametersBuilder =
          c().F().apply {
            r0(1)
          }
        m(parametersBuilder.D())
      }

    // The !! relies on trackSelector having been built in the step above.
    player =
      ExoPlayer.b_2(this)
        .l(trackSelector!!)
        .f()

    // The !! relies on the player having been built just above.
    mediaSession =
      p_2.b_2(this, player!!)
        .d(t6())
        .e(callback)
        .c()

    createNotificationChannel()

    setMediaNotificationProvider(notificationProvider)
  }

  override fun onDestroy() {
    // Releases the player before the base class runs its own teardown.
    dispose()
    super.onDestroy()
  }

  /**
   * Returns null after dispose has run.
   */
  override fun onGetSession(controllerInfo: p_2.g_2): p_2? = mediaSession

  override fun onTaskRemoved(rootIntent: Intent?) {
    // The player is released first, and then the service stops itself.
    dispose()
    stopSelf()
  }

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
  }
}
