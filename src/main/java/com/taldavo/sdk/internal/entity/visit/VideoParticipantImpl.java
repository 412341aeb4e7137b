/*
 * Adds the participant's last command text to the inherited id; both are read-only.
 */
package com.taldavo.sdk.internal.entity.visit;

import com.taldavo.sdk.internal.entity.AbsIdEntity;

/**
 * A video participant of a visit, as the server reports it.
 */
public class VideoParticipantImpl extends AbsIdEntity {
    private String lastCommand;

    public String getLastCommand() {
        return lastCommand;
    }
}
