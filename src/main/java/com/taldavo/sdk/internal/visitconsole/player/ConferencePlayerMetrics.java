/*
 * Holds three flags about one conference as the media player sees it. The two "ever" flags are
 * one-way: their setters only set them to true and no method clears them, so once the user or the
 * required participants have connected, the record keeps saying so. The active flag can be
 * switched either way.
 */
package com.taldavo.sdk.internal.visitconsole.player;

/**
 * What the media player has seen of a conference, reported with each conference event and sent to
 * the server as the visit's metrics.
 */
public class ConferencePlayerMetrics {
    private boolean userEverConnected;
    private boolean requiredParticipantsEverConnected;
    private boolean conferenceActive;

    public boolean hasUserEverConnected() {
        return userEverConnected;
    }

    public void setUserConnected() {
        userEverConnected = true;
    }

    public boolean hasRequiredParticipantsEverConnected() {
        return requiredParticipantsEverConnected;
    }

    public void setRequiredParticipantsConnected() {
        requiredParticipantsEverConnected = true;
    }

    public void setConferenceActive(boolean conferenceActive) {
        this.conferenceActive = conferenceActive;
    }
}
