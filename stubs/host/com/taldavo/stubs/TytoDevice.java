/*
 * Stand-in for the Tyto exam device: it scans the QR code that the app shows (zxing decode), reads
 * the Wi-Fi network and the pairing code from its ":V4:" string and, as the device does once it
 * has joined that network, pairs the code on the platform server (online).
 */
package com.taldavo.stubs;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class TytoDevice {

    private static final String START = ":V4:", END = ",vExternal";

    /** Where the device pairs a plain pairing code: the platform server. */
    private final String serverUrl;

    /** What the last scan read. */
    public String text, ssid, password, utcTime, pairingCode;

    public TytoDevice(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Decodes the QR code in the image, reads it and pairs its code; returns the decoded text. */
    public String scan(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // The image is the code alone: read as a pure barcode, with no search for finder patterns
        // (which misses about one code in a thousand).
        text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        String pairUrl = read(text);
        pair(pairUrl);
        return text;
    }

    /**
     * Reads ":V4:[pwLen::0:,,,]ssidLen,ssid+password,utc,b64Len,b64,code,vExternal"; the code may
     * be a JSON payload {"pairingCode":...,"applicationServerUrl":...}. Returns the server to pair at.
     */
    private String read(String text) {
        if (!text.startsWith(START) || !text.endsWith(END)) {
            throw new IllegalArgumentException("not a Tyto code: " + text);
        }
        String rest = text.substring(START.length(), text.length() - END.length());
        int passwordLength = 0;
        int mark = rest.indexOf("::0:,,,");
        if (mark > 0 && rest.substring(0, mark).matches("\\d+")) {
            passwordLength = Integer.parseInt(rest.substring(0, mark));
            rest = rest.substring(mark + "::0:,,,".length());
        }
        int comma = rest.indexOf(',');
        int ssidLength = Integer.parseInt(rest.substring(0, comma));
        String network = rest.substring(comma + 1, comma + 1 + ssidLength + passwordLength);
        ssid = network.substring(0, ssidLength);
        password = network.substring(ssidLength);
        // utc, Base64 length, then Base64 SSID (no commas in it) and the code (the rest).
        String[] fields = rest.substring(comma + 2 + network.length()).split(",", 4);
        utcTime = fields[0];
        if (!ssid.equals(new String(Base64.getMimeDecoder().decode(fields[2]), StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Base64 SSID does not match: " + text);
        }
        pairingCode = fields[3];
        if (pairingCode.startsWith("{")) {
            Map<?, ?> payload = PlatformServer.GSON.fromJson(pairingCode, Map.class);
            pairingCode = String.valueOf(payload.get("pairingCode"));
            return String.valueOf(payload.get("applicationServerUrl"));
        }
        return serverUrl;
    }

    private void pair(String server) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(server), "tyto/pair").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(PlatformServer.GSON.toJson(Map.of("pairingCode", pairingCode, "online", true)).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("pairing refused: HTTP " + connection.getResponseCode());
        }
    }
}
