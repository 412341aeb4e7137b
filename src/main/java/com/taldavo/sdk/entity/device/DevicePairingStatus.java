/*
 * Read-only view; DevicePairingStatusImpl fills it through setters that this interface does not
 * expose.
 */
package com.taldavo.sdk.entity.device;

/**
 * A device's pairing status for a visit: PAIRED, PREVIOUSLY_PAIRED or NOT_PAIRED, and whether the
 * device is online.
 */
public interface DevicePairingStatus {
    String getDevicePairingStatus();

    boolean getIsDeviceOnline();
}
