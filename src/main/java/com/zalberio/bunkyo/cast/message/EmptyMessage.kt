package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

/**
 * The request of channels that take no arguments; decoded from "{}".
 */
@Serializable
class EmptyMessage
