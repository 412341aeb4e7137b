/*
 * Holds one visit's server state. The constructor sets only the id, so every other field keeps its
 * default unless deserialization fills it. The getters return the values unchanged. Provider,
 * Specialty and Conference mirror the server's nested objects, and Conference carries what
 * ConferenceController passes to the peer connection.
 */
package com.taldavo.sdk.internal.entity.visit;

import com.taldavo.sdk.entity.visit.Visit;
import com.taldavo.sdk.internal.entity.AbsIdEntity;

/**
 * A visit as the server reports it: its state, end reason, timing and conference.
 */
public class VisitImpl extends AbsIdEntity implements Visit {
    private String status;
    private String endReason;
    /**
     * False in the placeholder the constructor makes, so ConferenceController treats a new visit
     * as running until the server says otherwise.
     */
    private boolean ended;
    private boolean videoDisabled;
    /**
     * Whole minutes, read through Visit by the console's timer; 0 in the placeholder.
     */
    private int remainingMinutes;
    private boolean extended;
    private boolean paidExtensionAvailable;
    private Provider assignedProvider;
    /**
     * Null until the server sends one; ConferenceController opens its peer link only once it is
     * present.
     */
    private Conference conference;

    /**
     * Makes the id-only placeholder that ConferenceController holds before the first answer
     * arrives.
     */
    public VisitImpl(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public String getEndReason() {
        return endReason;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isVideoDisabled() {
        return videoDisabled;
    }

    @Override
    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    @Override
    public boolean isExtended() {
        return extended;
    }

    @Override
    public boolean isPaidExtensionAvailable() {
        return paidExtensionAvailable;
    }

    public Provider getAssignedProvider() {
        return assignedProvider;
    }

    public Conference getConference() {
        return conference;
    }

    public static class Provider {
        private String fullName;
        private Specialty specialty;

        public String getFullName() {
            return fullName;
        }

        public Specialty getSpecialty() {
            return specialty;
        }
    }

    public static class Specialty {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * The visit's conference: its provider participant and what a peer connection needs to join.
     */
    public static class Conference {
        private ConferenceParticipant provider;
        private String host;
        private String token;
        private String userId;
        private String sessionKey;

        public ConferenceParticipant getProvider() {
            return provider;
        }

        public String getHost() {
            return host;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        public String getSessionKey() {
            return sessionKey;
        }
    }
}
