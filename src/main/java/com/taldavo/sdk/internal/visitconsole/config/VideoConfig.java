/*
 * An immutable value, built once and passed to the console as a Serializable intent extra. Its
 * nested CallbackConfig is Serializable too, since a non-serializable field would make writing the
 * config fail.
 */
package com.taldavo.sdk.internal.visitconsole.config;

import java.io.Serializable;

/**
 * What the visit console needs to reach a visit on the platform server, and the visit's options.
 */
public class VideoConfig implements Serializable {
    /**
     * The Retrofit base URL for every VisitService call; Retrofit rejects a base URL with a path
     * that does not end in "/".
     */
    private final String serverUrl;
    private final String visitId;
    private final boolean multipleVideoParticipantsEnabled;
    /**
     * Stored as given; no range is checked here.
     */
    private final int maxVideoInvites;
    private final CallbackConfig callbackConfig;

    public VideoConfig(String serverUrl, String visitId, boolean multipleVideoParticipantsEnabled, int maxVideoInvites, String callbackType) {
        this.serverUrl = serverUrl;
        this.visitId = visitId;
        this.multipleVideoParticipantsEnabled = multipleVideoParticipantsEnabled;
        this.maxVideoInvites = maxVideoInvites;
        // The callback type is wrapped here, so callers pass only the string.
        this.callbackConfig = new CallbackConfig(callbackType);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getVisitId() {
        return visitId;
    }

    public boolean isMultipleVideoParticipantsEnabled() {
        return multipleVideoParticipantsEnabled;
    }

    public int getMaxVideoInvites() {
        return maxVideoInvites;
    }

    public CallbackConfig getCallbackConfig() {
        return callbackConfig;
    }

    /**
     * The kind of device the visit calls back, e.g. "MOBILE".
     */
    public static class CallbackConfig implements Serializable {
        private final String type;

        CallbackConfig(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
