// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The receiver's part, for the start command and the tests: a Cast device on the network, its
 * sessions and its media state. Every change is reported to the app's listeners and callbacks at
 * once on the calling thread. Session and media calls need a current session.
 */
public final class CastReceiverStandIn {
    private static CastDevice device;
    private static boolean suspended;

    private CastReceiverStandIn() {
    }

    /** Forgets the device, the session and the shared CastContext with all its listeners. */
    public static void reset() {
        device = null;
        suspended = false;
        CastContext.reset();
    }

    public static void setDeviceAvailable(String modelName, String friendlyName) {
        device = new CastDevice(modelName, friendlyName);
        if (manager().currentSession == null) context().setCastState(CastState.NOT_CONNECTED);
    }

    public static void setDeviceUnavailable() {
        device = null;
        context().setCastState(CastState.NO_DEVICES_AVAILABLE);
    }

    /** CONNECTING, onSessionStarting, CONNECTED, onSessionStarted(session, sessionId). */
    public static CastSession startSession(String sessionId) {
        CastSession session = new CastSession(device, sessionId);
        context().setCastState(CastState.CONNECTING);
        toListeners(l -> l.onSessionStarting(session));
        manager().currentSession = session;
        suspended = false;
        context().setCastState(CastState.CONNECTED);
        toListeners(l -> l.onSessionStarted(session, sessionId));
        return session;
    }

    /** CONNECTING, onSessionStarting, NOT_CONNECTED, onSessionStartFailed(session, error). */
    public static void failSessionStart(int error) {
        CastSession session = new CastSession(device, null);
        context().setCastState(CastState.CONNECTING);
        toListeners(l -> l.onSessionStarting(session));
        context().setCastState(CastState.NOT_CONNECTED);
        toListeners(l -> l.onSessionStartFailed(session, error));
    }

    /** The session stays current while suspended; the cast state goes back to CONNECTING. */
    public static void suspendSession(int reason) {
        CastSession session = manager().currentSession;
        suspended = true;
        context().setCastState(CastState.CONNECTING);
        toListeners(l -> l.onSessionSuspended(session, reason));
    }

    /** onSessionResuming, CONNECTED, onSessionResumed(session, wasSuspended). */
    public static void resumeSession() {
        CastSession session = manager().currentSession;
        boolean wasSuspended = suspended;
        toListeners(l -> l.onSessionResuming(session, session.sessionId));
        suspended = false;
        context().setCastState(CastState.CONNECTED);
        toListeners(l -> l.onSessionResumed(session, wasSuspended));
    }

    /** onSessionResuming, then the session is gone: NOT_CONNECTED, onSessionResumeFailed(session, error). */
    public static void failSessionResume(int error) {
        CastSession session = manager().currentSession;
        toListeners(l -> l.onSessionResuming(session, session.sessionId));
        manager().currentSession = null;
        suspended = false;
        context().setCastState(device == null ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED);
        toListeners(l -> l.onSessionResumeFailed(session, error));
    }

    /** onSessionEnding, NOT_CONNECTED, onSessionEnded(session, error); SessionManager.endCurrentSession uses 0. */
    public static void endSession(int error) {
        CastSession session = manager().currentSession;
        toListeners(l -> l.onSessionEnding(session));
        manager().currentSession = null;
        suspended = false;
        context().setCastState(device == null ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED);
        toListeners(l -> l.onSessionEnded(session, error));
    }

    /** The next queueLoad fails: its result carries this error and the receiver stays idle. */
    public static void failNextLoad(String type, int detailedErrorCode) {
        client().failNextLoad(new MediaError.Builder().setType(type).setDetailedErrorCode(detailedErrorCode).build());
    }

    /** A media error message from the receiver: the client's callbacks get onMediaError. */
    public static void sendMediaError(String type, int detailedErrorCode) {
        client().sendMediaError(new MediaError.Builder().setType(type).setDetailedErrorCode(detailedErrorCode).build());
    }

    /** The duration the receiver reports for the current item. */
    public static void setStreamDuration(long durationMs) {
        client().getCurrentItem().getMedia().setStreamDuration(durationMs);
    }

    public static void setLiveSeekableRange(long startMs, long endMs) {
        client().setLiveSeekableRange(startMs, endMs);
    }

    /** Delivers a message to the callback the app registered for this namespace, if any. */
    public static void sendMessage(String namespace, String message) {
        CastSession session = manager().currentSession;
        Cast.MessageReceivedCallback callback = session.messageReceivedCallbacks.get(namespace);
        if (callback != null) callback.onMessageReceived(session.getCastDevice(), namespace, message);
    }

    /** The messages the app sent on this namespace in the current session, oldest first. */
    public static List<String> sentMessages(String namespace) {
        List<String> messages = manager().currentSession.sentMessages.get(namespace);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    /** The items, and the custom data, of the last queueLoad. */
    public static List<MediaQueueItem> loadedQueue() {
        return client().getQueueItems();
    }

    public static JSONObject loadedCustomData() {
        return client().getQueueCustomData();
    }

    public static double playbackRate() {
        return client().getPlaybackRate();
    }

    private static void toListeners(Consumer<SessionManagerListener<CastSession>> call) {
        for (SessionManagerListener<CastSession> listener : manager().listeners()) call.accept(listener);
    }

    private static CastContext context() {
        return CastContext.shared();
    }

    private static SessionManager manager() {
        return context().getSessionManager();
    }

    private static RemoteMediaClient client() {
        return manager().currentSession.getRemoteMediaClient();
    }
}
