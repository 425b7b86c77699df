package com.zalberio.bunkyo.cast

import kotlinx.serialization.Serializable

/**
 * Serializable message holding a type string and a language string.
 */
@Serializable
data class AudioTrackChangeMessage(
    val type: String,
    val language: String
)
