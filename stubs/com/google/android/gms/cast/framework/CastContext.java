// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final MediaRouteSelector mergedSelector = new MediaRouteSelector.Builder()
            .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST")
            .build();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    /**
     * The context argument is ignored and there is no main-thread check here, unlike the Cast SDK,
     * which throws IllegalStateException when this is called off the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        return shared();
    }

    /** Null until getSharedInstance(context) (or the receiver stand-in) has created it. */
    public static CastContext getSharedInstance() {
        return sharedInstance;
    }

    static CastContext shared() {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    static void reset() {
        sharedInstance = null;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    void setCastState(int state) {
        if (state == castState) return;
        castState = state;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) listener.onCastStateChanged(state);
    }
}
