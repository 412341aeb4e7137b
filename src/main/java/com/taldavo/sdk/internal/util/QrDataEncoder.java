/*
 * One stateless method that joins QRRequestData's fields in order; it checks nothing, so the
 * caller fills every field first.
 */
package com.taldavo.sdk.internal.util;

import com.taldavo.sdk.internal.entity.device.QRRequestData;

/**
 * Builds the string that the Tyto device reads from the QR code, in the ":V4:" format that the
 * member app's QR screen builds: ":V4:", "<pwLen>::0:,,," for a non-empty password, SSID length,
 * SSID followed by password, UTC seconds, Base64 SSID length less one, Base64 SSID, payload and
 * "vExternal", comma separated.
 */
public class QrDataEncoder {

    public String encode(QRRequestData data) {
        String password = data.getNetworkPassword();
        String ssid = data.getNetworkSsid();
        StringBuilder sb = new StringBuilder(":V4:");
        // With an empty password this prefix is left out, and the text goes straight from ":V4:"
        // to the SSID length.
        if (!password.isEmpty()) {
            sb.append(password.length()).append("::0:,,,");
        }
        // Counts Java chars, not bytes.
        sb.append(ssid.length()).append(',');
        sb.append(ssid).append(password).append(',');
        sb.append(data.getUtcTime()).append(',');
        // For a 9-character bit code, such as 8 Base64 characters plus the trailing newline, this
        // writes 8.
        sb.append(data.getBitCode().length() - 1).append(',');
        sb.append(data.getBitCode()).append(',');
        sb.append(data.getPayload()).append(',');
        sb.append("vExternal");
        return sb.toString();
    }
}
