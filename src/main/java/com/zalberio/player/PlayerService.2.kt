package com.zalberio.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

private const val USER_AGENT = "ExoPlayer"

private fun Uri.isHttp(): Boolean {
    val scheme = this.scheme ?: return false
    return scheme.startsWith("http") || scheme.startsWith("https")
}

/**
 * Picks the source type from the URI alone via Util.inferContentType, so the path or extension
 * decides. The metadata is attached in every supported case.
 */
private fun buildMediaSource(
    dataSourceFactory: DataSource.Factory,
    uri: Uri,
    mediaMetadata: MediaMetadata,
): MediaSource {
    return when (val mediaType = Util.inferContentType(uri)) {
        // The MIME type is set explicitly so the item is marked as an HLS playlist.
        C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setMediaMetadata(mediaMetadata)
                    .build()
            )

        // TYPE_OTHER covers plain files such as MP4. DASH and SmoothStreaming URIs reach the else
        // branch and throw.
        C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(uri)
                    .setMediaMetadata(mediaMetadata)
                    .build()
            )

        else -> throw IllegalStateException("Unsupported format: $mediaType")
    }
}
