/*
 * Binds one tag at construction, so every log call writes an info line in the WEBRTC area under
 * that tag.
 */
package com.taldavo.sdk.internal.logging;

import com.taldavo.sdk.internal.util.AppLogger;

/**
 * Logs what the WebRTC layer reports under one tag.
 */
public class RemoteLogger {
    private final String tag;

    public RemoteLogger(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        AppLogger.info("WEBRTC", tag, message);
    }
}
