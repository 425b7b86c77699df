// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession {
    final String sessionId;
    final Map<String, Cast.MessageReceivedCallback> messageReceivedCallbacks = new HashMap<>();
    final Map<String, List<String>> sentMessages = new HashMap<>();
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(CastDevice castDevice, String sessionId) {
        this.castDevice = castDevice;
        this.sessionId = sessionId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        messageReceivedCallbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) {
        messageReceivedCallbacks.remove(namespace);
    }

    /** The receiver stand-in keeps each sent message; CastReceiverStandIn.sentMessages reads them. */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        sentMessages.computeIfAbsent(namespace, key -> new ArrayList<>()).add(message);
        return new PendingResult<>(new Status(0));
    }
}
