/*
 * Holds whether the user's video is on; it starts on and only its setter changes it.
 */
package com.taldavo.sdk.internal.visitconsole.state;

/**
 * Whether the user's video is sent in the conference.
 */
public class MediaController {
    private boolean videoEnabled = true;

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
