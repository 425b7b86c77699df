/*
 * Maps raw integer stream-type values to enum constants; any integer without a matching constant
 * yields INVALID.
 */
package com.zalberio.bunkyo.cast.message

@Suppress("unused")
enum class StreamType(val castRawValue: Int) {
    BUFFERED(1),
    LIVE(2),
    NONE(0),
    INVALID(-1);

    companion object {
        fun fromMessageType(value: Int): StreamType =
            values().firstOrNull { it.castRawValue == value } ?: INVALID
    }
}
