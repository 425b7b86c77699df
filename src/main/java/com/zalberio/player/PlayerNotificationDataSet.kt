/*
 * Parcelable notification title and thumbnail URL, built from an untyped map by from.
 */
package com.zalberio.player

import android.os.Parcelable
import android.util.Log

import kotlinx.parcelize.Parcelize

@Parcelize
data class PlayerNotificationDataSet(
  val title: String?,
  val thumbnailImageUrl: String?,
) : Parcelable {

  companion object {

    fun from(map: Map<String, Any>): PlayerNotificationDataSet {
      Log.d("PlayerNot", "$map")
      // A missing or non-string title throws at the cast, while a missing thumbnail URL becomes
      // null; a non-string thumbnail also throws.
      return PlayerNotificationDataSet(
        title = map["title"] as String,
        thumbnailImageUrl = map["thumbnailImageUrl"] as String?,
      )
    }
  }
}
