/*
 * Player events for the event queue, each turning itself into a map body with a snake_case "type"
 * plus its own fields. UpdateStatus maps its status to a string. For an Error status it also fills
 * "error" with a code and "message" from the private PlayerError extensions at the end of the
 * file. The "error" and "message" keys are present for every status, with null values when the
 * status is not Error.
 */
package com.zalberio.player

import com.zalberio.player.core.EventQueue

sealed class PlayerEvent : EventQueue.Event {
    data class UpdateStatus(val status: PlayerStatus) : PlayerEvent() {
        /**
         * Example: an Error status wrapping Failed gives status "error", error "failed" and the
         * exception's message; a Playing status gives null for both.
         */
        override fun getBody(): Map<String, Any?> = mapOf(
            "type" to "update_status",
            "status" to when (status) {
                PlayerStatus.Buffering -> "buffering"
                PlayerStatus.ReadyToPlay -> "ready_to_play"
                PlayerStatus.Playing -> "playing"
                PlayerStatus.Ended -> "ended"
                is PlayerStatus.Error -> "error"
                PlayerStatus.Unknown -> "unknown"
            },
            "error" to (status as? PlayerStatus.Error)?.error?.getCode(),
            "message" to (status as? PlayerStatus.Error)?.error?.getMessage()
        )
    }

    data class Id3TextMetadataOutput(val id: String, val value: String) : PlayerEvent() {
        override fun getBody(): Map<String, Any?> = mapOf(
            "type" to "id3_text_metadata_output",
            "id" to id,
            "value" to value,
        )
    }

    /**
     * The nested lists go into the body unchanged; nothing here checks their length or order.
     */
    data class BufferingUpdated(val timeRanges: List<List<Double>>) : PlayerEvent() {
        override fun getBody(): Map<String, Any?> = mapOf(
            "type" to "buffering_updated",
            "time_ranges" to timeRanges,
        )
    }

    data class SubtitleOutput(val text: String) : PlayerEvent() {
        override fun getBody(): Map<String, Any?> = mapOf(
            "type" to "subtitle_output",
            "text" to text,
        )
    }

    object StartPictureInPicture : PlayerEvent() {
        override fun getBody(): Map<String, Any?> {
            return mapOf(
                "type" to "start_picture_in_picture",
            )
        }
    }

    object StopPictureInPicture : PlayerEvent() {
        override fun getBody(): Map<String, Any?> {
            return mapOf(
                "type" to "stop_picture_in_picture",
            )
        }
    }
}

/**
 * Failed maps to the single code "failed" whatever the wrapped exception's own error code is.
 */
private fun PlayerError.getCode(): String {
    return when (this) {
        is PlayerError.Failed -> "failed"
        PlayerError.FailedToPlayToEndTime -> "failed_to_play_to_end_time"
        PlayerError.RetryLimitOver -> "retry_limit_over"
        PlayerError.NetworkError -> "network_error"
        PlayerError.Unknown -> "unknown"
    }
}

/**
 * Only Failed can produce a message, and even that one is null when the exception has none.
 */
private fun PlayerError.getMessage(): String? {
    return when (this) {
        is PlayerError.Failed -> error.message
        PlayerError.FailedToPlayToEndTime -> null
        PlayerError.RetryLimitOver -> null
        PlayerError.NetworkError -> null
        PlayerError.Unknown -> null
    }
}
