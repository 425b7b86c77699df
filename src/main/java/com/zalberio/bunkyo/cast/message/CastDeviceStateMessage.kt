/*
 * Serializable wrapper carrying a Cast device state as a bare integer code.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
data class CastDeviceStateMessage(
  val state: Int
)
