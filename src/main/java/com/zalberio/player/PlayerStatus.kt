/*
 * Maps a Media3 player's playing flag and playback state onto a closed set of statuses, where only
 * Error carries a PlayerError.
 */
package com.zalberio.player

import androidx.media3.common.Player

sealed class PlayerStatus {
    object Unknown : PlayerStatus()
    object Buffering : PlayerStatus()
    object ReadyToPlay : PlayerStatus()
    object Playing : PlayerStatus()
    object Ended : PlayerStatus()

    data class Error(val error: PlayerError) : PlayerStatus()

    companion object {
        fun of(isPlaying: Boolean, playbackState: Int) : PlayerStatus = when (playbackState) {
            // An idle player is reported as a failure to play to the end, not as Unknown.
            Player.STATE_IDLE -> Error(PlayerError.FailedToPlayToEndTime)
            Player.STATE_BUFFERING -> Buffering
            Player.STATE_READY -> when (isPlaying) {
                true -> Playing
                else -> ReadyToPlay
            }

            Player.STATE_ENDED -> Ended
            else -> Unknown
        }
    }
}
