/*
 * Serializable message carrying a playback position and an optional duration.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class PositionMessage(
    val position: Double,
    val duration: Double?,
)
