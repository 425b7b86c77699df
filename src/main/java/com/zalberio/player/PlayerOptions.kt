/*
 * Parcelable playback options; when mixWithOthers is true, the player leaves audio focus
 * unhandled.
 */
package com.zalberio.player

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PlayerOptions(
  val mixWithOthers: Boolean,
) : Parcelable
