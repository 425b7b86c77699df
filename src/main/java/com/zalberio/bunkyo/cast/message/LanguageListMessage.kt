/*
 * Serializable message with the available languages and the optional active language.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class LanguageListMessage(
	val languages: List<String>,
	val activeLanguage: String?,
)
