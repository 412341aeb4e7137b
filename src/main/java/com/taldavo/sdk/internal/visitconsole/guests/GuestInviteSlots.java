/*
 * Keeps the invite cap and the current invitees; the list is replaced as a whole and handed out
 * only as copies.
 */
package com.taldavo.sdk.internal.visitconsole.guests;

import java.util.ArrayList;
import java.util.List;

/**
 * The guests already invited to a visit, out of the most that may be invited.
 */
public class GuestInviteSlots {
    private final int maxInvites;
    private final ArrayList<String> invitees = new ArrayList<>();

    public GuestInviteSlots(int maxInvites) {
        this.maxInvites = maxInvites;
    }

    public int getMaxInvites() {
        return maxInvites;
    }

    public ArrayList<String> getInvitees() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(invitees);
    }

    public void setInvitees(List<String> emails) {
        invitees.clear();
        invitees.addAll(emails);
    }
}
