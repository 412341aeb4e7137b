/*
 * A single mutable flag that starts true, so invites are offered until something turns it off.
 */
package com.taldavo.sdk.internal.visitconsole.guests;

/**
 * Whether the console offers guest invites.
 */
public class GuestInvitesSupport {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
