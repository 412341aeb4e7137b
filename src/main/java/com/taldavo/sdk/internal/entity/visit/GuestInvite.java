/*
 * Read-only email and selected flag; selected stays false when the answer leaves it out.
 */
package com.taldavo.sdk.internal.entity.visit;

/**
 * A guest invited to a visit; selected invites are the ones that count.
 */
public class GuestInvite {
    private String email;
    private boolean selected;

    public String getEmail() {
        return email;
    }

    public boolean isSelected() {
        return selected;
    }
}
