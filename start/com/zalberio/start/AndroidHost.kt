package com.zalberio.start

import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastReceiverStandIn
import com.sun.net.httpserver.HttpServer
import com.zalberio.MainActivity
import com.zalberio.player.PlayerService
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The Android system's part around the app, under Robolectric: it launches MainActivity, binds
 * PlayerService for its controllers (Robolectric creates no bound services), starts a fresh service
 * once a stopped one has no bound controller left, moves the activity in and out of PiP, and lets
 * time pass. It also serves [mediaDir] over HTTP on 127.0.0.1, and gives the device an H.264 and
 * an AAC decoder (Robolectric has none), so that tracks are selected: the first passes its input on,
 * the second turns each AAC frame into 1024 frames of 16-bit stereo silence.
 */
class AndroidHost(mediaDir: File? = null) : Closeable {
    private val app = RuntimeEnvironment.getApplication()

    init {
        addDecoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)) { input, output -> output.put(input) }
        addDecoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(4096))
        }
    }

    private val server = mediaDir?.let { dir ->
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val file = File(dir, exchange.requestURI.path.removePrefix("/"))
                if (file.isFile && file.canonicalPath.startsWith(dir.canonicalPath)) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { file.inputStream().copyTo(it) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }
    val baseUrl = server?.let { "http://127.0.0.1:${it.address.port}/" }

    lateinit var activityController: ActivityController<MainActivity>
    var serviceController: ServiceController<PlayerService>? = null
        private set

    val activity: MainActivity get() = activityController.get()

    /** What the activity was last told of picture-in-picture. */
    private var pictureInPictureDispatched = false
    val dart: DartExecutor get() = activity.flutterEngine.dartExecutor

    private fun addDecoder(format: MediaFormat, decode: ShadowMediaCodec.CodecConfig.Codec) {
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        val isVideo = mime.startsWith("video/")
        val name = "c2.host.${mime.substringAfter('/')}.decoder"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setProfileLevels(
                        if (isVideo) arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel42
                        }) else arrayOf()
                    )
                    .setColorFormats(if (isVideo) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) else intArrayOf())
                    .build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000, decode))
    }

    fun start(): AndroidHost {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        bindPlayerService()
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    private fun bindPlayerService() {
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java),
            controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        serviceController = controller
    }

    /** Runs what is due on the main looper, then does what the system would do in reply. */
    fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        val service = serviceController
        if (service != null && shadowOf(service.get()).isStoppedBySelf && shadowOf(app).boundServiceConnections.isEmpty()) {
            service.destroy()
            println("system: PlayerService stopped itself and is destroyed; the next bind starts a new one")
            bindPlayerService()
        }
        // Bringing the activity back to the front with its own intent ends PiP.
        val started = shadowOf(app).nextStartedActivity
        if (started != null && started.component?.className == MainActivity::class.java.name &&
            started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 && activity.isInPictureInPictureMode
        ) {
            setPictureInPicture(false)
        }
        // The system tells the activity each time it enters or leaves PiP, however that came about.
        if (activity.isInPictureInPictureMode != pictureInPictureDispatched) {
            pictureInPictureDispatched = activity.isInPictureInPictureMode
            activity.onPictureInPictureModeChanged(pictureInPictureDispatched, Configuration(activity.resources.configuration))
            settle()
        }
    }

    /** Lets [ms] of the clock pass in small steps, so playback and loading threads move on. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(20L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(3)
            left -= step
        }
        settle()
    }

    fun userLeave() {
        activityController.userLeaving()
        settle()
    }

    /** The system enters or leaves picture-in-picture and tells the activity. */
    fun setPictureInPicture(inPictureInPicture: Boolean) {
        if (inPictureInPicture) {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } else {
            ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        }
        settle()
    }

    fun removeTask() {
        serviceController?.get()?.onTaskRemoved(Intent(app, MainActivity::class.java))
        settle()
    }

    override fun close() {
        activityController.pause().stop().destroy()
        settle()
        serviceController?.destroy()
        server?.stop(0)
        CastReceiverStandIn.reset()
        MediaRouter.resetGlobalRouter()
    }
}
