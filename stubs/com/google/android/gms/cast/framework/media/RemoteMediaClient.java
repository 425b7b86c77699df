// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests change the receiver's media state at once and the registered callbacks hear of it.
 * The position moves only with load and seek (no clock).
 */
public class RemoteMediaClient {
    private static final int STATUS_FAILED = 2100;

    private final List<Callback> callbacks = new ArrayList<>();
    private List<MediaQueueItem> queueItems = new ArrayList<>();
    private JSONObject queueCustomData;
    private MediaQueueItem currentItem;
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private long streamPosition;
    private double playbackRate = 1.0;
    private long liveSeekableRangeStart;
    private long liveSeekableRangeEnd;
    private MediaError nextLoadError;

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onMediaError(MediaError mediaError) {
        }
    }

    public interface MediaChannelResult extends Result {
        MediaError getMediaError();
    }

    public int getPlayerState() {
        return playerState;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getApproximateStreamPosition() {
        // This returns the last loaded or sought position unchanged, unlike the Cast SDK, which
        // moves the approximate position forward with elapsed time and playback rate while media
        // plays.
        return streamPosition;
    }

    public long getApproximateLiveSeekableRangeStart() {
        return liveSeekableRangeStart;
    }

    public long getApproximateLiveSeekableRangeEnd() {
        return liveSeekableRangeEnd;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The start item plays from playPosition; a failure set by failNextLoad leaves the receiver idle. */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode,
            long playPosition, JSONObject customData) {
        if (startIndex < 0 || startIndex >= items.length) throw new IllegalArgumentException("Invalid startIndex: " + startIndex);
        MediaError error = nextLoadError;
        nextLoadError = null;
        if (error != null) {
            setMedia(new ArrayList<>(), null, null, MediaStatus.PLAYER_STATE_IDLE, 0);
            return result(STATUS_FAILED, error);
        }
        // repeatMode is ignored here, and the receiver goes straight to PLAYING with no LOADING or
        // BUFFERING status in between, as a real receiver would report.
        setMedia(Arrays.asList(items), customData, items[startIndex], MediaStatus.PLAYER_STATE_PLAYING, playPosition);
        return result(0, null);
    }

    /**
     * No main-thread check is made in this stub, whereas the Cast SDK throws IllegalStateException
     * when media control calls come from another thread.
     */
    public PendingResult<MediaChannelResult> play() {
        return setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause() {
        return setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    /** Clears the queue and leaves the receiver idle. */
    public PendingResult<MediaChannelResult> stop() {
        setMedia(new ArrayList<>(), null, null, MediaStatus.PLAYER_STATE_IDLE, 0);
        return result(0, null);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (currentItem == null) return result(STATUS_FAILED, null);
        streamPosition = options.getPosition();
        notifyStatusUpdated();
        return result(0, null);
    }

    public PendingResult<MediaChannelResult> setPlaybackRate(double playbackRate) {
        if (playbackRate < 0.5 || playbackRate > 2.0) {
            throw new IllegalArgumentException("playbackRate must be between PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX");
        }
        if (currentItem == null) return result(STATUS_FAILED, null);
        this.playbackRate = playbackRate;
        notifyStatusUpdated();
        return result(0, null);
    }

    // Receiver side, driven through CastReceiverStandIn.

    public void failNextLoad(MediaError error) {
        nextLoadError = error;
    }

    public void sendMediaError(MediaError error) {
        for (Callback callback : new ArrayList<>(callbacks)) callback.onMediaError(error);
    }

    public void setLiveSeekableRange(long start, long end) {
        liveSeekableRangeStart = start;
        liveSeekableRangeEnd = end;
        notifyStatusUpdated();
    }

    public List<MediaQueueItem> getQueueItems() {
        return queueItems;
    }

    public JSONObject getQueueCustomData() {
        return queueCustomData;
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    private PendingResult<MediaChannelResult> setPlayerState(int state) {
        if (currentItem == null) return result(STATUS_FAILED, null);
        playerState = state;
        notifyStatusUpdated();
        return result(0, null);
    }

    private void setMedia(List<MediaQueueItem> items, JSONObject customData, MediaQueueItem item, int state, long position) {
        queueItems = items;
        queueCustomData = customData;
        currentItem = item;
        playerState = state;
        streamPosition = position;
        notifyStatusUpdated();
        for (Callback callback : new ArrayList<>(callbacks)) callback.onQueueStatusUpdated();
    }

    private void notifyStatusUpdated() {
        for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
    }

    private static PendingResult<MediaChannelResult> result(int statusCode, MediaError mediaError) {
        return new PendingResult<>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }

            @Override
            public MediaError getMediaError() {
                return mediaError;
            }
        });
    }
}
