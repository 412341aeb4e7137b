/*
 * Runs the owner's callback only when the status changes from active to inactive. Setting false
 * twice runs it once, and setting false, true, false runs it twice.
 */
package com.taldavo.sdk.internal.visitconsole.state;

/**
 * Whether the visit is still active. The visit's owner is told when it stops being active.
 */
public class VisitStatus {
    private final Runnable onDeactivated;
    private boolean active = true;

    public VisitStatus(Runnable onDeactivated) {
        this.onDeactivated = onDeactivated;
    }

    public void setActive(boolean active) {
        boolean wasActive = this.active;
        this.active = active;
        if (wasActive && !active) {
            onDeactivated.run();
        }
    }
}
