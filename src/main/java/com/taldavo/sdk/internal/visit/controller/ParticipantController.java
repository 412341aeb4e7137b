/*
 * Extends VisitController and passes itself to each callback object along with a request type and
 * a label. The participant id that sendCommand and disconnect use comes from entity, so those
 * requests need the join's answer first.
 */
package com.taldavo.sdk.internal.visit.controller;

import com.taldavo.sdk.internal.entity.visit.VideoParticipantImpl;
import com.taldavo.sdk.internal.entity.wrapper.EntityWrapper;
import com.taldavo.sdk.internal.visit.callback.EmptyBodyCallback;
import com.taldavo.sdk.internal.visit.callback.EntityCallback;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;

import java.util.Collections;

/**
 * The requests of a video participant of a visit: start joins the participant's conference (0),
 * sendCommand sends it a command (1), disconnect leaves the conference (2).
 */
public class ParticipantController extends VisitController<VisitService, EntityWrapper<VideoParticipantImpl>, VideoParticipantImpl> {

    /**
     * Set before the join request is answered and cleared before the disconnect is sent, so
     * release sends at most one disconnect.
     */
    private boolean connected;

    public ParticipantController(VideoConfig config) {
        super(config, VisitService.class);
    }

    @Override
    protected void onStart() {
        connected = true;
        service.joinParticipant(config.getVisitId()).enqueue(new EntityCallback<EntityWrapper<VideoParticipantImpl>, VideoParticipantImpl>(this, 0, "join participant"));
    }

    @Override
    public void sendCommand(String command) {
        // The command travels as a JSON body with the single key "command".
        service.sendParticipantCommand(entity.getId(), Collections.singletonMap("command", command))
                .enqueue(new EntityCallback<EntityWrapper<VideoParticipantImpl>, VideoParticipantImpl>(this, 1, "participant command"));
    }

    public void disconnect() {
        connected = false;
        // EmptyBodyCallback is used because the disconnect answer has no body.
        service.disconnectParticipant(entity.getId()).enqueue(new EmptyBodyCallback<>(this, 2, "disconnect participant"));
    }

    /**
     * A participant still connected leaves the conference.
     */
    @Override
    public void release() {
        if (connected) {
            disconnect();
        }
    }
}
