/*
 * Serializable message carrying a single language string and no other fields.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class LanguageMessage(
	val language: String,
)
