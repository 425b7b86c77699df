/*
 * Bridges a Flutter method channel to a set of native video players and to the host activity's
 * picture-in-picture mode. Attaching to the engine builds a FlutterState, which opens the method
 * channel handled by MethodCallHandler and an activity event channel fed from eventQueue. MAKE
 * creates a Player on a new surface texture, with its own event channel, and stores it in players
 * under the texture id. Every later player call must carry that id. Activity attach and detach
 * register and remove the user-leave-hint and picture-in-picture listeners, and the PiP settings
 * kept on the plugin are shared by the handler and the leave-hint listener.
 */
package com.zalberio.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.LongSparseArray
import android.util.Rational

import androidx.annotation.RequiresApi

import com.zalberio.player.core.EventQueue
import com.zalberio.player.core.EventStreamHandler

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry

import kotlin.math.max

@Suppress("Deprecation", "UNCHECKED_CAST")
class PlayerPlugin : FlutterPlugin, ActivityAware {
  private companion object {
    /**
     * Name of the method channel; the activity event channel uses this name plus "/activity".
     */
    private const val BUNDLE_ID = "com.wrestle-universe.player"
    /**
     * Prefix for each player's own event channel; the texture id is appended in makePlayer, so
     * each player listens on a distinct name.
     */
    private const val EVENT_CHANNEL_NAME = "com.wrestle-universe.player/videoEvents/"
    /**
     * Log tag used for the engine-detach warning and for failed picture-in-picture entry.
     */
    const val TAG = "PlayerPlugin"
  }

  /** Stores various information depending on the engine. */
  class FlutterState(
    val context: Context,
    val messenger: BinaryMessenger,
    val keyForAsset: (asset: String) -> String,
    val keyForAssetAndPackageName: (asset: String, packageName: String) -> String,
    val registry: TextureRegistry,
    val methodCallHandler: MethodChannel.MethodCallHandler?,
    val eventStreamHandler: EventChannel.StreamHandler?
  ) {
    /** Receives method calls from Flutter. */
    private val methodChannel = MethodChannel(messenger, BUNDLE_ID)

    /** Sends events to Flutter. */
    private val eventChannel = EventChannel(messenger, BUNDLE_ID + "/activity")

    /** Start listening for communication. */
    fun startListening() {
      // The channels already exist from construction; only here do incoming calls and stream
      // listens start reaching the handlers.
      methodChannel.setMethodCallHandler(methodCallHandler)
      eventChannel.setStreamHandler(eventStreamHandler)
    }

    /** Stop listening for communication. */
    fun stopListening() {
      // Clearing both handlers stops further calls from reaching the plugin once it is detached
      // from the engine.
      methodChannel.setMethodCallHandler(null)
      eventChannel.setStreamHandler(null)
    }
  }

  /** FlutterMethod */
  @Suppress("EnumEntryName")
  internal enum class Method {
    // constructor for plugin
    INIT,

    // constructor for player
    MAKE,

    // for VideoPlayer
    DESTROY,
    /**
     * Each entry is matched by uppercasing the incoming method name, so a call named "seek_to"
     * selects SEEK_TO.
     */
    PLAY,
    PAUSE,
    RESUME_LIVE,
    GET_POSITION,
    GET_TEXT_TRACKS,
    GET_AUDIO_TRACKS,
    GET_PRESENTATION_SIZE,
    GET_CURRENT_DATE,
    SEEK_TO,
    SET_VOLUME,
    SET_PLAYBACK_SPEED,
    SET_MAX_BITRATE,
    SET_MAX_RESOLUTION,
    SET_TEXT_TRACK,
    SET_AUDIO_TRACK,
    IS_PICTURE_IN_PICTURE_SUPPORTED,
    SET_PICTURE_IN_PICTURE_ENABLED,
    START_PICTURE_IN_PICTURE,
    STOP_PICTURE_IN_PICTURE,
    ABORT_PICTURE_IN_PICTURE,
    IS_PICTURE_IN_PICTURE_ACTIVE,
    IS_PLAYING
  }

  // Picture-in-Picture
  private var pictureInPictureRational: Rational? = null
  private var pictureInPictureSourceRectHint: Rect? = null
  /**
   * Read by UserLeaveHintListener to decide whether leaving the app should enter
   * picture-in-picture.
   */
  private var isPictureInPictureEnabled = false

  // State
  private val userLeaveHintListener = UserLeaveHintListener()
  /**
   * Activity events such as the user-leave hint are pushed here and delivered to Dart through the
   * stream handler on the activity event channel.
   */
  private val eventQueue = EventQueue()
  /**
   * Players keyed by their texture id, which is also the id Dart sends back as texture_id.
   */
  private val players = LongSparseArray<Player>()

  /**
   * Non-null only between attaching to and detaching from the engine; makePlayer refuses to create
   * players while it is null.
   */
  private var state: FlutterState? = null
  private var binding: ActivityPluginBinding? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val flutterInjector = FlutterInjector.instance()

    val context = flutterPluginBinding.applicationContext
    val messenger = flutterPluginBinding.binaryMessenger
    // The same loader method is bound twice, and the declared function types select the
    // one-argument and two-argument overloads.
    val keyForAsset: (String) -> String = flutterInjector.flutterLoader()::getLookupKeyForAsset
    val keyForAssetAndPackage: (String, String) -> String =
      flutterInjector.flutterLoader()::getLookupKeyForAsset
    val registry = flutterPluginBinding.textureRegistry
    val methodCallHandler = MethodCallHandler()
    val streamHandler = EventStreamHandler(eventQueue)

    val state = FlutterState(
      context,
      messenger,
      keyForAsset,
      keyForAssetAndPackage,
      registry,
      methodCallHandler,
      streamHandler
    )
    // Handlers are attached before state is stored, so calls can arrive as soon as this returns.
    state.startListening()
    this.state = state
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The listener is registered on every attach, including reattach after a configuration change,
    // and is removed again in onDetachedFromActivity.
    binding.addOnUserLeaveHintListener(userLeaveHintListener)

    this.binding = binding

    // Only activities implementing the notifier can report mode changes; with any other activity,
    // players are never told about picture-in-picture transitions.
    if (binding.activity is PictureInPictureModeChangedNotifier) {
      val notifier = binding.activity as PictureInPictureModeChangedNotifier
      notifier.setListener(object : PictureInPictureModeChangedNotifier.Listener {
        override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
          // Every live player is told about the new mode, not just the one that requested
          // picture-in-picture.
          val size = players.size()
          if (size > 0) {
            for (i in 0 until size) {
              players.valueAt(i).notifyPictureInPictureModeChanged(isInPictureInPictureMode)
            }
          }
        }
      })
    }
  }

  /**
   * This undoes both registrations made in onAttachedToActivity and forgets the binding.
   */
  override fun onDetachedFromActivity() {
    binding?.removeOnUserLeaveHintListener(userLeaveHintListener)
    val activity = binding?.activity
    if (activity is PictureInPictureModeChangedNotifier) {
      activity.setListener(null)
    }
    binding = null
  }

  /**
   * The old activity is let go here; onReattachedToActivityForConfigChanges registers on the new
   * one.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stop listening for communication and release all players.
    if (state == null) {
      // The warning is only logged and detaching continues, because the null-safe calls below
      // tolerate a missing state.
      Log.wtf(TAG, "Detached from the engine before registering to it.")
    }
    state?.stopListening()

    state = null

    // Releases every player, since their textures and channels belong to the engine that is going
    // away.
    dispose()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Re-runs the normal attach so the listeners move to the new activity instance.
    onAttachedToActivity(binding)
  }

  inner class UserLeaveHintListener : PluginRegistry.UserLeaveHintListener {
    /**
     * True when at least one registered player reports playing; with no players it is false.
     */
    private val isPlaying: Boolean
      get() {
        val size = players.size()
        if (size > 0) {
          for (i in 0 until size) {
            if (players.valueAt(i).isPlaying) {
              return true
            }
          }
        }

        return false
      }

    override fun onUserLeaveHint() {
      // The event is sent on every leave hint, before the checks below, so Dart hears about it
      // even when picture-in-picture is not entered.
      eventQueue.success(ActivityEvent.OnUserLeaveHint)
      // Entry needs both the enabled flag and a playing player; for example, enabled but all
      // players paused means the app just goes to the background.
      if (!isPictureInPictureEnabled || !isPlaying) {
        return
      }

      try {
        // Uses the ratio and source rect stored by the last enabling call; a null activity skips
        // entry silently.
        binding?.activity?.enterPictureInPictureMode(buildPictureInPictureParams())
      } catch (exception: IllegalStateException) {
        // Android throws this when the activity cannot enter picture-in-picture; the failure is
        // logged rather than crashing the leave-hint callback.
        Log.e(TAG, "Failed to enter picture in picture mode.", exception)
      }
    }
  }

  inner class MethodCallHandler : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      val method = try {
        // Any name that matches no enum entry throws, becomes null here, and is answered with
        // notImplemented.
        Method.valueOf(call.method.uppercase())
      } catch (exception: Throwable) {
        null
      }

      if (method == null) {
        return result.notImplemented()
      }

      when (method) {
        Method.INIT -> {
          // Releases all existing players, so a fresh Dart side starts with an empty player table.
          dispose()
          result.success(null)
        }

        Method.MAKE -> makePlayer(call, result)
        else -> {
          // The standard codec sends small integers as Int and larger ones as Long, so the value
          // is read as any Number and widened; a missing or non-numeric value gives null.
          val textureId = (call.argument<Any>("texture_id") as? Number)?.toLong()
          if (textureId !is Long) {
            return result.error("decodingError", "texture_id is not found or invalid source_type.", null)
          }

          val player = players.get(textureId)

          // Ids are only valid after MAKE and until DESTROY, so a stale or unknown id ends here
          // with an error.
          if (player !is Player) {
            return result.error(
              "textureNotFound",
              "Player does not initialized for textureId by ${call.arguments}.",
              null
            )
          }

          when (method) {
            Method.DESTROY -> {
              player.dispose()
              // Removing the entry after dispose means later calls with this id report
              // textureNotFound.
              players.remove(textureId)
              // Also brings the activity out of picture-in-picture and turns off auto-enter, so a
              // destroyed player does not leave the app in that mode.
              binding?.activity?.also { activity -> disablePictureInPicture(player, activity) }
              result.success(null)
            }

            Method.PLAY -> {
              player.play()
              result.success(null)
            }

            Method.PAUSE -> {
              player.pause()
              result.success(null)
            }

            Method.RESUME_LIVE -> {
              player.resumeLive()
              result.success(null)
            }

            Method.GET_POSITION -> {
              // A buffering update goes out on the player's event channel before the position is
              // read and returned.
              player.sendBufferingUpdated()
              val position = player.position
              // Duration is never reported below position; for example position 5000 with duration
              // 0 reports duration 5000.0, both as doubles.
              result.success(
                mapOf(
                  "position" to position.position.toDouble(),
                  "duration" to max(position.position, position.duration).toDouble()
                )
              )
            }

            Method.GET_TEXT_TRACKS -> {
              // Each track becomes a map with its format label, language and selection flag; label
              // and language may be null if the format has none.
              val tracks = player.textTracks
              result.success(
                tracks.map {
                  mapOf(
                    "display_name" to it.format.label,
                    "language_tag" to it.format.language,
                    "is_selected" to it.isSelected
                  )
                }
              )
            }

            Method.GET_AUDIO_TRACKS -> {
              val tracks = player.audioTracks
              result.success(
                tracks.map {
                  mapOf(
                    "display_name" to it.format.label,
                    "language_tag" to it.format.language,
                    "is_selected" to it.isSelected
                  )
                }
              )
            }

            Method.GET_PRESENTATION_SIZE -> {
              // Width and height are passed to Dart exactly as the player reports them.
              val size = player.presentationSize
              result.success(
                mapOf(
                  "width" to size.width,
                  "height" to size.height
                )
              )
            }

            Method.GET_CURRENT_DATE -> result.success(player.currentDate)

            Method.SEEK_TO -> {
              // The return inside the inline also leaves onMethodCall after success, so the error
              // below only runs when position is missing or not a Double.
              call.argument<Double>("position")?.also { position ->
                player.seekTo(position)
                result.success(null)
                return
              }

              return result.error("decodingError", "position is not found.", null)
            }

            Method.SET_VOLUME -> {
              call.argument<Double>("volume")?.also { volume ->
                player.setVolume(volume)
                result.success(null)
                return
              }

              return result.error("decodingError", "volume is not found.", null)
            }

            Method.SET_PLAYBACK_SPEED -> {
              call.argument<Double>("speed")?.also { speed ->
                player.setPlaybackSpeed(speed)
                result.success(null)
                return
              }

              return result.error("decodingError", "speed is not found.", null)
            }

            Method.SET_MAX_BITRATE -> {
              // Unlike seek, volume and speed, a missing bitrate is not an error; null is handed
              // to the player as is.
              player.setMaxBitrate(call.argument<Int>("bitrate"))
              result.success(null)
            }

            Method.SET_MAX_RESOLUTION -> {
              // Width and height are read separately, so either may be null when passed on.
              player.setMaxResolution(
                call.argument<Int>("width"),
                call.argument<Int>("height")
              )
              result.success(null)
            }

            Method.SET_TEXT_TRACK -> {
              // A missing renderer_index is passed on as null rather than rejected.
              player.setTextTrack(call.argument<Int>("renderer_index"))
              result.success(null)
            }

            Method.SET_AUDIO_TRACK -> {
              player.setAudioTrack(call.argument<Int>("renderer_index"))
              result.success(null)
            }

            Method.IS_PICTURE_IN_PICTURE_SUPPORTED -> {
              val supported = isPictureInPictureSupported()
              result.success(supported)
            }

            Method.SET_PICTURE_IN_PICTURE_ENABLED -> {
              // The flag is stored before the activity check, so it takes effect for leave hints
              // even if no activity is attached and the call reports an error.
              call.argument<Boolean>("is_enabled")?.also { isEnabled ->
                isPictureInPictureEnabled = isEnabled

                binding?.activity?.also { activity ->
                  val aspectRatio = call.argument<Map<String, Any>>("aspect_ratio")
                  // Only Int values are accepted; a dimension sent as a double becomes null and no
                  // aspect ratio is used.
                  val width = aspectRatio?.get("width") as? Int
                  val height = aspectRatio?.get("height") as? Int

                  // Android OS API 31 or later
                  val isAutoEnterEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                  // Both dimensions are required; one missing value drops the ratio entirely.
                  val rational = if (width != null && height != null) {
                    Rational(width, height)
                  } else {
                    null
                  }

                  val sourceRectHint = call.argument<Map<String, Any>>("source_rect_hint")
                  val left = sourceRectHint?.get("left") as? Double
                  val top = sourceRectHint?.get("top") as? Double
                  val right = sourceRectHint?.get("right") as? Double
                  val bottom = sourceRectHint?.get("bottom") as? Double
                  val rect = if (left != null && top != null && right != null && bottom != null) {
                    // Coordinates arrive as doubles and are truncated, so left 10.7 becomes 10.
                    Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                  } else {
                    null
                  }

                  // Enabling always stores the ratio and rect for later entry, but only Android 12
                  // and later also register auto-enter on the activity.
                  if (isEnabled) {
                    pictureInPictureRational = rational
                    pictureInPictureSourceRectHint = rect

                    // Automatically enter picture in picture mode when the user leaves
                    if (isAutoEnterEnabled) {
                      enablePictureInPicture(activity, rational, rect)
                    }
                  } else {
                    // Disabling clears the stored ratio and rect so later manual entry uses
                    // default parameters.
                    pictureInPictureRational = null
                    pictureInPictureSourceRectHint = null

                    // Do not enter picture in picture mode when the user leaves
                    disablePictureInPicture(player, activity)
                  }

                  result.success(null)
                  return
                }

                // Reached only when no activity is attached; the enabled flag has already been
                // updated by then.
                return result.error("pictureInPictureFailed", "Activity is not found.", null)
              }

              return result.error("decodingError", "is_enabled is not found.", null)
            }

            Method.START_PICTURE_IN_PICTURE -> {
              binding?.activity?.also { activity ->
                startPictureInPicture(player, activity)
                result.success(null)
                return
              }

              return result.error("pictureInPictureFailed", "Activity is not found.", null)
            }

            Method.STOP_PICTURE_IN_PICTURE -> {
              binding?.activity?.also { activity ->
                stopPictureInPicture(player, activity)
                result.success(null)
                return
              }

              return result.error("pictureInPictureFailed", "Activity is not found.", null)
            }

            Method.ABORT_PICTURE_IN_PICTURE -> {
              binding?.activity?.also { activity ->
                stopPictureInPicture(player, activity)
                result.success(null)
                return
              }

              return result.error("pictureInPictureFailed", "Activity is not found.", null)
            }

            Method.IS_PICTURE_IN_PICTURE_ACTIVE -> {
              val activity = binding?.activity
              // With no attached activity the answer is false rather than an error.
              val isInPictureInPictureMode =
                if (activity is Activity) activity.isInPictureInPictureMode else false

              result.success(isInPictureInPictureMode)
            }

            Method.IS_PLAYING -> {
              result.success(player.isPlaying)
            }

            else -> result.notImplemented()
          }
        }
      }
    }

    private fun makePlayer(call: MethodCall, result: MethodChannel.Result) {
      val flutterState = state
      // Players need the texture registry and messenger, so creation fails before engine
      // attachment.
      if (flutterState !is FlutterState) {
        return result.error("notInitialized", "PlayerPlugin not initialized", null)
      }

      val activity = binding?.activity
      // An activity is required because each player is constructed with it.
      if (activity !is Activity) {
        return result.error("applicationError", "activity is not found.", null)
      }

      val playerSourceType = call.argument<String>("source_type")?.let { sourceType ->
        try {
          // Matched by uppercasing, so "network" selects NETWORK; unknown values throw and become
          // null.
          PlayerSourceType.valueOf(sourceType.uppercase())
        } catch (exception: Throwable) {
          null
        }
      }
      if (playerSourceType !is PlayerSourceType) {
        return result.error("decodingError", "source_type is not found or invalid source_type.", null)
      }

      // Must be present in the arguments; a missing value returns the error and no texture is
      // created.
      val shouldMixWithOthers = call.argument<Boolean>("should_mix_with_others") ?: return result.error(
        "decodingError",
        "should_mix_with_others is not found from ${call.arguments}.",
        null
      )

      val mediaSource: String
      val playerAssetLoader: PlayerAssetLoader?
      when (playerSourceType) {
        PlayerSourceType.ASSET -> {
          playerAssetLoader = null
          mediaSource = "asset:///" + (call.argument<String>("asset")?.let { asset ->
            call.argument<String>("package")?.let { packageName ->
              flutterState.keyForAssetAndPackageName(asset, packageName)
            } ?: flutterState.keyForAsset(asset)
          } ?: return result.error(
            "decodingError",
            "asset is not found from ${call.arguments}.",
            null
          ))
        }

        PlayerSourceType.NETWORK -> {
          mediaSource = call.argument<String>("uri") ?: return result.error(
            "decodingError",
            "uri is not found from ${call.arguments}.",
            null
          )

          val assetLoader = call.argument<MutableMap<String, Any>>("asset_loader")
          // Dart byte lists arrive as ByteArray; a loader is built only when both the key and the
          // scheme are present with these types, otherwise the network source plays without one.
          val key = assetLoader?.get("encryption_key") as? ByteArray
          val scheme = assetLoader?.get("scheme") as? String
          playerAssetLoader = if (key is ByteArray && scheme is String) {
            PlayerAssetLoader(key, scheme)
          } else {
            null
          }
        }

        PlayerSourceType.FILE -> {
          playerAssetLoader = null
          mediaSource = call.argument<String>("uri") ?: return result.error(
            "decodingError",
            "uri is not found from ${call.arguments}.",
            null
          )
        }
      }

      // A texture is created only after all arguments are validated, so errors above never
      // allocate one.
      val textureEntry = flutterState.registry.createSurfaceTexture()
      val textureId = textureEntry.id()
      // The texture id doubles as the player's key and as the suffix of its private event channel.
      val eventChannel = EventChannel(flutterState.messenger, EVENT_CHANNEL_NAME + textureId)

      val player = Player(
        flutterState.context,
        activity,
        textureEntry,
        eventChannel,
        mediaSource,
        playerAssetLoader,
        PlayerMediaMetadata(
          call.argument("artwork_uri"),
          call.argument("title"),
          call.argument("artist")
        ),
        PlayerOptions(shouldMixWithOthers)
      )
      // The id returned to Dart must be sent back as texture_id in every later player call.
      players.put(textureId, player)
      result.success(textureId)
    }
  }

  /**
   * Reports false when no activity is attached or the package manager is unavailable.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private fun isPictureInPictureSupported(): Boolean {
    return binding?.activity?.packageManager?.hasSystemFeature(
      PackageManager.FEATURE_PICTURE_IN_PICTURE
    ) ?: false
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun buildPictureInPictureParams(): PictureInPictureParams {
    // Unset fields fall back to the builder's defaults, so with nothing stored the params carry no
    // ratio or source rect.
    val builder = PictureInPictureParams.Builder()
    val aspectRatio = pictureInPictureRational
    if (aspectRatio != null) {
      builder.setAspectRatio(aspectRatio)
    }
    val sourceRectHint = pictureInPictureSourceRectHint
    if (sourceRectHint != null) {
      builder.setSourceRectHint(sourceRectHint)
    }
    return builder.build()
  }

  /**
   * Only called when the SDK is Android 12 or later, which auto-enter requires; it makes the
   * system enter picture-in-picture on its own when the user leaves.
   */
  private fun enablePictureInPicture(activity: Activity, rational: Rational?, rect: Rect?) {
    // Android OS API 31 or later
    val builder = PictureInPictureParams.Builder().setAutoEnterEnabled(true)
    if (rational != null) {
      builder.setAspectRatio(rational)
    }
    if (rect != null) {
      builder.setSourceRectHint(rect)
    }
    activity.setPictureInPictureParams(builder.build())
  }

  private fun disablePictureInPicture(player: Player, activity: Activity) {
    // Leaves picture-in-picture first, then on Android 12 and later also clears auto-enter.
    stopPictureInPicture(player, activity)

    // Android OS API 31 or later
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      activity.setPictureInPictureParams(
        PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
      )
    }
  }

  private fun startPictureInPicture(player: Player, activity: Activity) {
    // Uses the stored ratio and rect, so it reflects the last enabling call.
    activity.enterPictureInPictureMode(buildPictureInPictureParams())
  }

  private fun stopPictureInPicture(player: Player, activity: Activity) {
    if (activity.isInPictureInPictureMode) {
      // Relaunching the activity's own class with REORDER_TO_FRONT brings the existing instance
      // back to full screen, which ends picture-in-picture; nothing happens when not in that mode.
      activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }
  }

  private fun dispose() {
    val size = players.size()
    if (size > 0) {
      for (i in 0 until size) {
        players.valueAt(i).dispose()
      }
    }
    // Entries are cleared only after every player is disposed, so the loop indexes stay valid.
    players.clear()
  }
}
