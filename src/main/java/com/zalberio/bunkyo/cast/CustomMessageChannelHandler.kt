/*
 * Tracks state that a Cast receiver sends over one custom namespace, and sends audio track change
 * requests back on it. onMessageReceived parses each JSON message and either stores the receiver's
 * audio language list and active language or tells the registered listener of an emergency stop.
 * The getters return these cached values, and onCastSessionEnded clears them.
 */
package com.zalberio.bunkyo.cast

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import io.flutter.Log
import kotlinx.serialization.json.Json
import org.json.JSONObject

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class CustomMessageChannelHandler : Cast.MessageReceivedCallback {
  companion object {
    private const val TAG = "CustomMessageChannelHandler"
    const val NAMESPACE = "urn:x-cast:com.wrestle-universe"
    private const val MESSAGE_TYPE_LOADED = "LOADED"
    private const val MESSAGE_TYPE_MAYBE_EMERGENCY_STOPPED = "MAYBE_EMERGENCY_STOPPED"
    private const val MESSAGE_TYPE_AUDIO_TRACK_CHANGED = "AUDIO_TRACK_CHANGED"
    private const val MESSAGE_TYPE_AUDIO_TRACK_CHANGE = "AUDIO_TRACK_CHANGE"
  }

  interface Listener {
    fun onEmergencyStopped()
  }

  private var listener: Listener? = null

  private var activeAudioLanguage: String? = null

  private var audioLanguages: List<String>? = null

  fun setListener(listener: Listener?) {
    this.listener = listener
  }

  fun getActiveAudioLanguage(): String? = activeAudioLanguage

  fun getAudioLanguages(): List<String>? = audioLanguages

  override fun onMessageReceived(
    castDevice: CastDevice,
    namespace: String,
    message: String
  ) {
    // Messages on any other namespace are dropped; sendAudioTrackMessage uses this same namespace.
    if (namespace != NAMESPACE) {
      return
    }

    try {
      val json = JSONObject(message)
      // A missing type becomes an empty string, which matches no branch, so the message is
      // ignored.
      val type = json.optString("type", "")

      when (type) {
        MESSAGE_TYPE_LOADED -> {
          val languagesJson = json.optJSONArray("audioTrackLanguages")
          val rawLanguages: List<String> = if (languagesJson != null && languagesJson.length() > 0) {
            (0 until languagesJson.length()).map { languagesJson.optString(it, "") }
          } else {
            emptyList()
          }
          // Blank entries are removed, so ["ja", ""] stores ["ja"]; a missing or empty array
          // stores an empty list rather than null.
          audioLanguages = rawLanguages.filter { !it.isNullOrBlank() }
          val audioTrackLanguage = json.optString("activeAudioTrackLanguage", "")
          // A blank or missing active language is stored as null.
          activeAudioLanguage = if (audioTrackLanguage.isNullOrBlank()) null else audioTrackLanguage
        }

        MESSAGE_TYPE_MAYBE_EMERGENCY_STOPPED -> {
          listener?.onEmergencyStopped()
        }

        MESSAGE_TYPE_AUDIO_TRACK_CHANGED -> {
          val audioTrackLanguage = json.optString("language", "")
          activeAudioLanguage = if (audioTrackLanguage.isNullOrBlank()) null else audioTrackLanguage
        }
      }
    } catch (e: Exception) {
      // Malformed JSON ends up here and leaves the cached languages unchanged.
      Log.e(TAG, "An error occurred on cast custom message received.", e)
    }
  }

  fun onCastSessionEnded() {
    // Null, unlike the empty list a LOADED message can set, means no receiver data has arrived for
    // this session.
    audioLanguages = null
    activeAudioLanguage = null
  }

  fun sendAudioTrackMessage(language: String) {
    // With no current Cast session this returns silently, so the request is not queued for later.
    val ctx = CastContext.getSharedInstance() ?: return
    val manager = ctx.sessionManager ?: return
    val session = manager.currentCastSession ?: return

    val msg = AudioTrackChangeMessage(
      type = MESSAGE_TYPE_AUDIO_TRACK_CHANGE,
      language = language
    )

    try {
      // The result callback only logs the status, so callers get no report of failure.
      session.sendMessage(
        NAMESPACE,
        Json.encodeToString<AudioTrackChangeMessage>(msg)
      ).setResultCallback { status ->
        Log.i(TAG, "$MESSAGE_TYPE_AUDIO_TRACK_CHANGE has been sent to Cast Receiver. [$status]")
      }
    } catch (e: Exception) {
      Log.e(TAG, "An error occurred on cast custom message sent.", e)
    }
  }
}
