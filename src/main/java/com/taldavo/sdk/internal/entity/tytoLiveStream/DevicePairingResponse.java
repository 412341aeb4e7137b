/*
 * Has no setters or constructor, so only deserialization fills its fields; when the online flag is
 * absent it reads as false.
 */
package com.taldavo.sdk.internal.entity.tytoLiveStream;

/**
 * The server's view of the device for a visit.
 */
public class DevicePairingResponse {
    private String deviceId;
    private String sessionId;
    private String devicePairingStatus;
    private boolean isDeviceOnline;

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDevicePairingStatus() {
        return devicePairingStatus;
    }

    public boolean getIsDeviceOnline() {
        return isDeviceOnline;
    }
}
