package com.zalberio.start

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.android.gms.cast.framework.CastReceiverStandIn
import com.zalberio.player.PlayerService
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command: launches MainActivity under Robolectric, the Android host, and plays the Dart
 * side, the user, the system and the Cast receiver from a script, one call per line:
 *
 *     call <channel> <method> [json arguments]   a method-channel call; prints its reply
 *     send <channel> [text]                      a string-channel message; prints its reply
 *     listen <channel> / cancel <channel>        an event channel; its events print as they come
 *     wait <ms>                                  time passing
 *     leave                                      the user leaving the app
 *     pip on|off                                 the system entering or leaving picture-in-picture
 *     task-removed                               the user swiping the app's task away
 *     restart                                    the app starting again: a new MainActivity and engine
 *     add-item <uri>                             another media controller (the system's media controls)
 *                                                adding an item with only a request-metadata URI
 *     show rects|dialog|notification             what the screen shows: the content view's gesture
 *                                                exclusion rects, the latest dialog, the player notification
 *     cast <action> [json array]                 the Cast receiver: device, no-device, start, fail-start,
 *                                                suspend, resume, fail-resume, end, fail-load, duration,
 *                                                live-range, message, sent, queue
 *
 * `${base}` stands for the address the media folder is served at, `${media}` for its path, `${id}` for
 * the texture id that the last successful `make` answered, and a JSON
 * object {"$bytes": "<hex>"} for a byte array (the standard codec's Uint8List).
 */
fun main(args: Array<String>) {
    System.setProperty("start.script", File(args.firstOrNull() ?: "example/walkthrough.txt").absolutePath)
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private var textureId: Any? = null

    @Test
    fun run() {
        val script = File(System.getProperty("start.script"))
        val mediaDir = File(script.parentFile, "media")
        AndroidHost(mediaDir).start().use { host ->
            println("started ${host.activity.javaClass.name}, media at ${host.baseUrl}")
            script.readLines().forEach { raw ->
                val line = raw.trim()
                    .replace("\${base}", host.baseUrl ?: "")
                    .replace("\${media}", mediaDir.absolutePath)
                    .replace("\${id}", textureId.toString())
                if (line.isNotEmpty() && !line.startsWith("#")) {
                    println("> $line")
                    run(host, line)
                    host.settle()
                }
            }
        }
    }

    private fun run(host: AndroidHost, line: String) {
        val words = line.split(Regex("\\s+"), limit = 4)
        val dart = host.dart
        when (words[0]) {
            "call" -> dart.invokeMethod(words[1], words[2], words.getOrNull(3)?.let(::parse)).let { reply ->
                if (words[2] == "make" && reply?.kind == DartExecutor.Reply.Kind.SUCCESS) textureId = reply.value
                println("< " + show(reply))
            }
            "send" -> println("< " + dart.sendMessage(words[1], line.split(Regex("\\s+"), limit = 3).getOrNull(2)))
            "listen" -> println("< " + show(dart.listen(words[1], null) { println("event ${words[1]}: ${show(it)}") }))
            "cancel" -> println("< " + show(dart.cancel(words[1], null)))
            "wait" -> host.advance(words[1].toLong())
            "leave" -> host.userLeave()
            "pip" -> host.setPictureInPicture(words[1] == "on")
            "task-removed" -> host.removeTask()
            "restart" -> host.activityController.recreate()
            "add-item" -> addItem(host, words[1])
            "show" -> show(host, words[1])
            "cast" -> cast(words[1], (line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let(::parse) as? List<*>) ?: listOf<Any?>())
            else -> println("? unknown call: ${words[0]}")
        }
    }

    private fun cast(action: String, a: List<Any?>) {
        fun int(i: Int) = (a[i] as Number).toInt()
        fun long(i: Int) = (a[i] as Number).toLong()
        when (action) {
            "device" -> CastReceiverStandIn.setDeviceAvailable(a[0] as String, a[1] as String)
            "no-device" -> CastReceiverStandIn.setDeviceUnavailable()
            "start" -> CastReceiverStandIn.startSession(a[0] as String)
            "fail-start" -> CastReceiverStandIn.failSessionStart(int(0))
            "suspend" -> CastReceiverStandIn.suspendSession(int(0))
            "resume" -> CastReceiverStandIn.resumeSession()
            "fail-resume" -> CastReceiverStandIn.failSessionResume(int(0))
            "end" -> CastReceiverStandIn.endSession(int(0))
            "fail-load" -> CastReceiverStandIn.failNextLoad(a[0] as String, int(1))
            "duration" -> CastReceiverStandIn.setStreamDuration(long(0))
            "live-range" -> CastReceiverStandIn.setLiveSeekableRange(long(0), long(1))
            "message" -> CastReceiverStandIn.sendMessage(a[0] as String, a[1] as String)
            "sent" -> println("receiver got: ${CastReceiverStandIn.sentMessages(a[0] as String)}")
            "queue" -> println(
                "receiver queue: " + CastReceiverStandIn.loadedQueue().map { it.media?.contentUrl } +
                    " custom data: " + CastReceiverStandIn.loadedCustomData()
            )
            else -> println("? unknown cast action: $action")
        }
    }

    private fun addItem(host: AndroidHost, uri: String) {
        val app = host.activity.application
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlayerService::class.java))).buildAsync()
        while (!future.isDone) host.advance(20)
        val controller = future.get()
        controller.addMediaItem(
            MediaItem.Builder().setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(uri)).build()).build()
        )
        host.advance(100)
        val player = host.serviceController!!.get().sessions.first().player
        println("service playlist: " + (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration?.uri })
        controller.release()
    }

    private fun show(host: AndroidHost, what: String) = println(
        when (what) {
            "rects" -> "content view exclusion rects: " + host.activity.findViewById<View>(android.R.id.content)?.systemGestureExclusionRects
            // The user closes each dialog after it is shown.
            "dialog" -> ShadowDialog.getShownDialogs().filter { it.isShowing }.joinToString(prefix = "dialogs showing: ") {
                it.dismiss()
                it.javaClass.simpleName
            }
            "notification" -> shadowOf(host.activity.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull().let {
                "notification: title ${it?.extras?.getCharSequence(Notification.EXTRA_TITLE)}, " +
                    "picture ${it?.getLargeIcon() != null}, opens ${it?.contentIntent?.let { i -> shadowOf(i).savedIntent.component?.className }}"
            }
            else -> "? unknown: $what"
        }
    )

    /** JSON text to what the Dart side hands the standard codec. */
    private fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> if (value.length() == 1 && value.has("\$bytes")) {
            value.getString("\$bytes").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } else {
            value.keys().asSequence().associateWith { plain(value.get(it)) }
        }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun show(reply: DartExecutor.Reply?): String = when (reply?.kind) {
        null -> "(no reply)"
        DartExecutor.Reply.Kind.SUCCESS -> "success " + json(reply.value)
        DartExecutor.Reply.Kind.ERROR -> "error ${reply.code}: ${reply.message}"
        else -> reply.toString()
    }

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${JSONObject.quote(it.key.toString())}: ${json(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { json(it) }
        is ByteArray -> json(mapOf("\$bytes" to value.joinToString("") { "%02x".format(it) }))
        else -> value.toString()
    }
}
