/*
 * Serializable Cast device description; model and friendly names may each be null.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
data class CastDeviceMessage(
  val modelName: String?,
  val friendlyName: String?
)
