/*
 * Holds only the participant id, which nothing but deserialization sets.
 */
package com.taldavo.sdk.internal.entity.visit;

/**
 * A participant of a visit's conference.
 */
public class ConferenceParticipant {
    private String participantId;

    public String getParticipantId() {
        return participantId;
    }
}
