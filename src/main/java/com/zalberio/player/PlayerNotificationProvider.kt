package com.zalberio.player

import E2.w_2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle

import androidx.media3.session.n_2
import androidx.media3.session.p_2

import x1.b6

class PlayerNotificationProvider(private val context: Context) : n_2.b_2 {

  private var pendingIntent: PendingIntent? = null

  private var title: String? = null

  private var bitmap: Bitmap? = null

  /**
   * Only stores the values; they take effect the next time createNotification builds a
   * notification.
   */
  fun setNotificationData(pendingIntent: PendingIntent?, title: String?, bitmap: Bitmap?) {
    this.pendingIntent = pendingIntent
    this.title = title
    this.bitmap = bitmap
  }

  /**
   * Uses whatever setNotificationData last stored; before any call, intent, title and bitmap are
   * all null.
   */
  override fun createNotification(
    mediaSession: p_2,
    customLayout: w_2<androidx.media3.session.b_2>,
    actionFactory: n_2.a_2,
    onNotificationChangedCallback: n_2.b_2.a_2,
  ): n_2 {
    val notification: Notification =
      x.p_2.e_2(context, "PLAYER_NOTIFICATION_CHANNEL")
        .I(context.applicationInfo.icon)
        .K(b6(mediaSession))
        .m(pendingIntent)
        .o(title)
        .x(bitmap)
        .c()
    return n_2(NOTIFICATION_ID, notification)
  }

  /**
   * No custom notification commands are handled, so this always returns false.
   */
  override fun handleCustomCommand(
    session: p_2,
    action: String,
    extras: Bundle,
  ): Boolean = false
}
