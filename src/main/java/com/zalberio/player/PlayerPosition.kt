/*
 * Parcelable pair of a playback position and a duration, both Long.
 */
package com.zalberio.player

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PlayerPosition(
  val position: Long,
  val duration: Long,
) : Parcelable
