/*
 * Mutable implementation of DevicePairingStatus: the setters store the status text and the online
 * flag, and the interface getters return them unchanged.
 */
package com.taldavo.sdk.internal.entity.device;

import com.taldavo.sdk.entity.device.DevicePairingStatus;

public class DevicePairingStatusImpl implements DevicePairingStatus {
    private String pairingStatus;
    /**
     * False until setDeviceOnline is called.
     */
    private boolean deviceOnline;

    @Override
    public String getDevicePairingStatus() {
        return pairingStatus;
    }

    @Override
    public boolean getIsDeviceOnline() {
        return deviceOnline;
    }

    public void setPairingStatus(String pairingStatus) {
        this.pairingStatus = pairingStatus;
    }

    public void setDeviceOnline(boolean deviceOnline) {
        this.deviceOnline = deviceOnline;
    }
}
