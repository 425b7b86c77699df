/*
 * Parcelable holder for a track's artwork URI, title and artist.
 */
package com.zalberio.player

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PlayerMediaMetadata(
  val artworkUri: String?,
  val title: String?,
  val artist: String?,
) : Parcelable
