/*
 * Serializable snapshot of session state, player state and an optional queue item.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class MediaSessionInfoMessage(
    val sessionState: Int,
    val playerState: Int,
    val queueItem: CastMediaQueueItem?,
)
