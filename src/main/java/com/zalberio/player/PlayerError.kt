/*
 * Kinds of player failure; only Failed carries the underlying PlaybackException, and the others
 * are singletons.
 */
package com.zalberio.player

import androidx.media3.common.PlaybackException

sealed class PlayerError {
    object FailedToPlayToEndTime : PlayerError()
    object RetryLimitOver : PlayerError()
    object NetworkError : PlayerError()
    object Unknown : PlayerError()
    data class Failed(val error: PlaybackException) : PlayerError()
}
