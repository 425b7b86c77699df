// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast;

public class CastDevice {
    private final String modelName;
    private final String friendlyName;

    /** Made by the receiver stand-in (CastReceiverStandIn.setDeviceAvailable). */
    public CastDevice(String modelName, String friendlyName) {
        this.modelName = modelName;
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
