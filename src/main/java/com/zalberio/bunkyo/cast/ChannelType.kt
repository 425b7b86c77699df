package com.zalberio.bunkyo.cast

/**
 * One entry per cast message channel; rawValue is the channel name's suffix.
 */
enum class ChannelType(val rawValue: String) {
    GET_CAST_DEVICE_STATE("getCastDeviceState"),
    GET_CAST_DEVICE("getCastDevice"),
    GET_MEDIA_SESSION_INFO("getMediaSessionInfo"),
    SHOW_CAST_DIALOG("showCastDialog"),
    QUEUE_LOAD("queueLoad"),
    PLAY("play"),
    PAUSE("pause"),
    SEEK("seek"),
    GET_POSITION("getPosition"),
    GET_AUDIO_LANGUAGES("getAudioLanguages"),
    SET_AUDIO_LANGUAGE("setAudioLanguage"),
    SET_PLAYBACK_SPEED("setPlaybackSpeed"),
    STOP_CASTING("stopCasting"),
}
