package com.zalberio.bunkyo.cast

import com.zalberio.bunkyo.cast.message.CastDeviceMessage
import com.zalberio.bunkyo.cast.message.CastDeviceStateMessage
import com.zalberio.bunkyo.cast.message.LanguageListMessage
import com.zalberio.bunkyo.cast.message.LanguageMessage
import com.zalberio.bunkyo.cast.message.MediaSessionInfoMessage
import com.zalberio.bunkyo.cast.message.PlaybackSpeedMessage
import com.zalberio.bunkyo.cast.message.PositionMessage
import com.zalberio.bunkyo.cast.message.QueueLoadMessage

/**
 * The operations the Dart side calls on the cast channels, one per ChannelType.
 */
interface CastPluginInterface {
    fun showCastDialog()
    fun stopCasting()
    fun queueLoad(message: QueueLoadMessage)
    fun play()
    fun pause()
    fun seekTo(message: PositionMessage)
    fun getPosition(): PositionMessage
    fun getCastDeviceState(): CastDeviceStateMessage
    fun getCastDevice(): CastDeviceMessage
    fun getMediaSessionInfo(): MediaSessionInfoMessage
    fun setPlaybackSpeed(message: PlaybackSpeedMessage)
    fun getAudioLanguages(): LanguageListMessage
    fun setAudioLanguage(message: LanguageMessage)
}
