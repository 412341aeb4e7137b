/*
 * Mutable holder that a caller fills through setters before QrDataEncoder.encode reads it. Every
 * field starts null, and encode calls methods on the password, the SSID and the bit code, so those
 * three must be set first.
 */
package com.taldavo.sdk.internal.entity.device;

/**
 * The five values that the device's QR string is built from.
 */
public class QRRequestData {
    private String networkPassword;
    private String networkSsid;
    /**
     * Seconds as text, the form APIUtil.getUtcTime returns.
     */
    private String utcTime;
    /**
     * Holds the Base64 text that APIUtil.encodeBitCode makes; encode writes its length less one.
     */
    private String bitCode;
    private String payload;

    public String getNetworkPassword() {
        return networkPassword;
    }

    public void setNetworkPassword(String networkPassword) {
        this.networkPassword = networkPassword;
    }

    public String getNetworkSsid() {
        return networkSsid;
    }

    public void setNetworkSsid(String networkSsid) {
        this.networkSsid = networkSsid;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(String utcTime) {
        this.utcTime = utcTime;
    }

    public String getBitCode() {
        return bitCode;
    }

    public void setBitCode(String bitCode) {
        this.bitCode = bitCode;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
