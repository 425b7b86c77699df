/*
 * Exercises PlayerService through a MediaController that the host binds to it. Tests send custom
 * commands for the media asset, notification data and dispose, then settle the main looper so the
 * service acts before anything is asserted. They also check audio focus when not mixing, task
 * removal, URIs taken from request metadata, and the refusal of DASH. The rest test parts on their
 * own: the online data-source factory, the load error policy, the SSL socket factory and the
 * parsing of notification data.
 */
package com.zalberio.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.zalberio.MainActivity
import com.zalberio.player.PlayerService.Companion.DISPOSE_COMMAND
import com.zalberio.player.PlayerService.Companion.MEDIA_ASSET_COMMAND
import com.zalberio.player.PlayerService.Companion.MEDIA_URI
import com.zalberio.player.PlayerService.Companion.NOTIFICATION_DATA_COMMAND
import com.zalberio.player.PlayerService.Companion.NOTIFICATION_DATA_SET
import com.zalberio.player.PlayerService.Companion.PENDING_INTENT
import com.zalberio.player.PlayerService.Companion.PLAYER_OPTIONS
import com.zalberio.player.data_source.LicenseKeyDataSourceFactory
import com.zalberio.player.data_source.OnlineDataSourceFactory
import com.zalberio.start.AndroidHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AndroidHost(File("example/media")).start()
    /**
     * This is the service the host created and bound, and it is the one the controller connects
     * to.
     */
    private val service = host.serviceController!!.get()
    /**
     * The controller future only completes once the main looper runs, so the host settles before
     * the one-second get.
     */
    private val controller = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlayerService::class.java)))
        .buildAsync().also { host.settle() }.get(1, TimeUnit.SECONDS)
    private val file = File("example/media/progressive.mp4").absolutePath

    @After
    fun tearDown() {
        controller.release()
        host.close()
    }

    private fun send(command: String, vararg args: Pair<String, Any?>) {
        // The arguments travel in the command's extras bundle; settling afterwards lets the
        // service handle them before the caller asserts.
        controller.sendCustomCommand(SessionCommand(command, Bundle.EMPTY), bundleOf(*args))
        host.settle()
    }

    /**
     * Sends a media asset command, with mixing on unless a test turns it off.
     */
    private fun setAsset(uri: String, mix: Boolean = true) =
        send(MEDIA_ASSET_COMMAND, MEDIA_URI to Uri.parse(uri), PLAYER_OPTIONS to PlayerOptions(mix))

    private fun waitFor(condition: () -> Boolean) {
        // Checks up to 101 times, 100 ms of clock apart, and fails after that.
        for (i in 0..100) if (condition()) return else host.advance(100)
        throw AssertionError("timed out")
    }

    @Test
    fun mediaAssetCommandPlaysWithAudioFocusUnlessMixing() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        setAsset(file)
        controller.play()
        waitFor { controller.isPlaying }
        // Mixing with other apps is the default here, and it makes no audio focus request.
        assertNull(audio.lastAudioFocusRequest)
        // With mixing off, playback of the second asset should come with a focus request.
        setAsset(host.baseUrl + "progressive.mp4", mix = false)
        waitFor { controller.isPlaying && audio.lastAudioFocusRequest != null }
    }

    @Test
    fun notificationShowsTitleThumbnailOrNoneAndIntent() {
        // The notification's content intent must be this very PendingIntent.
        val intent = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        fun setData(thumbnail: String) {
            send(NOTIFICATION_DATA_COMMAND, PENDING_INTENT to intent, NOTIFICATION_DATA_SET to PlayerNotificationDataSet("Title", host.baseUrl + thumbnail))
            // The session's bitmap loader caches the request: this waits for the service's own load.
            runCatching { service.sessions.first().bitmapLoader.loadBitmap(Uri.parse(host.baseUrl + thumbnail)).get(5, TimeUnit.SECONDS) }
            host.settle()
        }
        // This reads the notification posted under the service's notification id.
        fun check(hasBitmap: Boolean) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NOTIFICATION_ID).run {
            assertEquals("Title", extras.getCharSequence(Notification.EXTRA_TITLE))
            // A large icon is set only when the thumbnail loaded.
            assertEquals(hasBitmap, getLargeIcon() != null)
            assertEquals(intent, contentIntent)
        }
        setAsset(file)
        setData("thumbnail.png")
        controller.play()
        waitFor { controller.isPlaying }
        check(true)
        // The host answers 404 for this file, so the icon goes away while the title and intent
        // stay.
        setData("missing.png")
        check(false)
    }

    @Test
    fun disposeStopsServiceAndTaskRemovalReleasesPlayer() {
        // The player is taken before dispose, so its release can be checked after the task is
        // removed.
        val player = service.sessions.first().player as ExoPlayer
        send(DISPOSE_COMMAND)
        // Dispose makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        host.removeTask()
        // Removing the task releases the player.
        assertTrue(player.isReleased)
    }

    @Test
    fun addedMediaItemsGetTheirRequestMetadataUri() {
        val uri = Uri.parse(host.baseUrl + "progressive.mp4")
        // The item carries only a request-metadata URI; the service must turn it into the item's
        // playback URI.
        controller.addMediaItem(
            MediaItem.Builder().setMediaId("m").setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()).build()
        )
        host.settle()
        assertEquals(uri, service.sessions.first().player.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun dashUriIsRefused() {
        // A .mpd URI is refused with the content type in the message.
        val error = assertThrows(IllegalStateException::class.java) { setAsset(host.baseUrl + "stream.mpd") }
        assertEquals("Unsupported format: ${C.CONTENT_TYPE_DASH}", error.message)
    }

    @Test
    fun onlineFactoryRoutesKeySchemeToKey() {
        // The key is 16 bytes, 0 to 15.
        val key = ByteArray(16) { it.toByte() }
        // URIs with the given scheme are routed to the key factory, and all others to the file
        // source.
        val source = OnlineDataSourceFactory(FileDataSource.Factory(), LicenseKeyDataSourceFactory(key, true), "wrestlekey").createDataSource()
        fun read(uri: String) = source.run { open(DataSpec(Uri.parse(uri))); DataSourceUtil.readToEnd(this).also { close() } }
        // Any URI with the key scheme reads back exactly the key bytes.
        assertArrayEquals(key, read("wrestlekey://key"))
        assertArrayEquals(File(file).readBytes(), read(Uri.fromFile(File(file)).toString()))
    }

    @Test
    fun errorPolicyRetriesTenTimesExceptParseAndRangeErrors() {
        val policy = PlayerErrorHandlingPolicy()
        // Builds a load error for media data on its first error count.
        fun delay(e: IOException) = policy.getRetryDelayMsFor(
            LoadErrorInfo(LoadEventInfo(0, DataSpec(Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, 1)
        )
        // Media loads are retried at least ten times.
        assertEquals(10, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
        // A parse error gets C.TIME_UNSET, meaning no retry.
        assertEquals(C.TIME_UNSET, delay(ParserException.createForMalformedContainer(null, null)))
        // A read position out of range is also not retried.
        assertEquals(C.TIME_UNSET, delay(DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)))
        // Any other IO error is retried after 500 ms.
        assertEquals(500L, delay(IOException()))
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // Robolectric's Conscrypt silently drops TLSv1.1
    fun sslSocketsEnableTls11And12() {
        val factory = CustomSSLSocketFactory()
        // A loopback server on a free port gives both sockets somewhere to connect.
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { server ->
            val host = server.inetAddress.hostAddress
            // Both overloads are covered: a new socket from host and port, and one layered over an
            // existing plain socket.
            for (socket in listOf(factory.createSocket(host, server.localPort), factory.createSocket(Socket(host, server.localPort), host, server.localPort, true))) {
                // Exactly TLSv1.1 and TLSv1.2 must be enabled, in that order.
                socket.use { assertArrayEquals(arrayOf("TLSv1.1", "TLSv1.2"), (it as SSLSocket).enabledProtocols) }
            }
        }
    }

    @Test
    fun notificationDataSetFromMap() {
        // The map keys are title and thumbnailImageUrl.
        assertEquals(PlayerNotificationDataSet("T", "u"), PlayerNotificationDataSet.from(mapOf("title" to "T", "thumbnailImageUrl" to "u")))
        // A missing thumbnail gives null.
        assertNull(PlayerNotificationDataSet.from(mapOf("title" to "T")).thumbnailImageUrl)
        // A missing title throws.
        assertThrows(NullPointerException::class.java) { PlayerNotificationDataSet.from(mapOf()) }
    }
}
