// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast;

public final class Cast {
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
