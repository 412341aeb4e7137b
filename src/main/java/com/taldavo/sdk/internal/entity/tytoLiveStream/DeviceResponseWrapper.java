/*
 * Two-part answer: getResponse gives the device's state, and getPairingInfo gives the code and
 * server URL. Either is null when the server leaves it out.
 */
package com.taldavo.sdk.internal.entity.tytoLiveStream;

/**
 * The server's answer to a device request: the device's state and the pairing information that the
 * device reads from the QR code.
 */
public class DeviceResponseWrapper {
    private DevicePairingResponse response;
    private PairingInfo pairingInfo;

    public DevicePairingResponse getResponse() {
        return response;
    }

    public PairingInfo getPairingInfo() {
        return pairingInfo;
    }

    /**
     * Static, so deserialization can create it without an outer instance.
     */
    public static class PairingInfo {
        private String pairingCode;
        private String applicationServerUrl;

        public String getPairingCode() {
            return pairingCode;
        }

        public String getApplicationServerUrl() {
            return applicationServerUrl;
        }
    }
}
