/*
 * Returns the held list itself, which is null when the answer lacks the field; no empty default is
 * made here.
 */
package com.taldavo.sdk.internal.entity.wrapper;

import com.taldavo.sdk.internal.entity.visit.GuestInvite;

import java.util.List;

/**
 * The server's envelope around a visit's guest invites.
 */
public class GuestInvitesWrapper {
    private List<GuestInvite> guestInvites;

    public List<GuestInvite> getGuestInvites() {
        return guestInvites;
    }
}
