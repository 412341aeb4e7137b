/*
 * Declares the callbacks through which conference events reach the console. VisitTracker records a
 * state for each one and forwards it, and BaseVisitViewModel moves its timers on them. Every event
 * except a speaker change carries the player's current metrics.
 */
package com.taldavo.sdk.internal.visitconsole.player;

/**
 * The conference events that the media player reports.
 */
public interface ConferencePlayerListener {
    void onJoinedConference(String mediaId, ConferencePlayerMetrics playerMetrics);

    void onConferenceStarted(String mediaId, ConferencePlayerMetrics playerMetrics);

    void onConferenceAllRequiredParticipantsJoined(ConferencePlayerMetrics playerMetrics);

    void onConferenceRequiredParticipantLeft(ConferencePlayerMetrics playerMetrics);

    void onConferenceDisconnected(ConferencePlayerMetrics playerMetrics);

    void onConferenceSpeakerChanged(String speakerId, String speakerName);
}
