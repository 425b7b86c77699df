/*
 * Builds the player's media notification from the session plus a title, large icon and tap intent
 * stored beforehand. setNotificationData caches those three values, all null at first, and Media3
 * later calls createNotification, so each notification shows whatever was stored last. Every
 * notification it returns uses NOTIFICATION_ID and the channel named in
 * getNotificationChannelInfo.
 */
package com.zalberio.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper

import com.google.common.collect.ImmutableList

const val NOTIFICATION_ID = 1001

class PlayerNotificationProvider(private val context: Context) : MediaNotification.Provider {

  private var pendingIntent: PendingIntent? = null

  private var title: String? = null

  private var bitmap: Bitmap? = null

  /**
   * Only stores the values; they appear once the caller triggers a notification rebuild.
   */
  fun setNotificationData(pendingIntent: PendingIntent?, title: String?, bitmap: Bitmap?) {
    this.pendingIntent = pendingIntent
    this.title = title
    this.bitmap = bitmap
  }

  override fun createNotification(
    mediaSession: MediaSession,
    customLayout: ImmutableList<CommandButton>,
    actionFactory: MediaNotification.ActionFactory,
    onNotificationChangedCallback: MediaNotification.Provider.Callback,
  ): MediaNotification {
    val notification: Notification =
      NotificationCompat.Builder(context, "PLAYER_NOTIFICATION_CHANNEL")
        .setSmallIcon(context.applicationInfo.icon)
        .setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession))
        .setContentIntent(pendingIntent)
        .setContentTitle(title)
        .setLargeIcon(bitmap)
        .build()
    return MediaNotification(NOTIFICATION_ID, notification)
  }

  /**
   * Declines every custom command by returning false.
   */
  override fun handleCustomCommand(
    session: MediaSession,
    action: String,
    extras: Bundle,
  ): Boolean = false

  /**
   * The same channel that PlayerService creates.
   */
  override fun getNotificationChannelInfo() =
    MediaNotification.Provider.NotificationChannelInfo("PLAYER_NOTIFICATION_CHANNEL", "Player")
}
