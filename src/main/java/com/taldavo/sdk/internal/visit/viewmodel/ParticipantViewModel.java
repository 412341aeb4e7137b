/*
 * View model for a video participant whose controller is a ParticipantController. The controller
 * is built from the VideoConfig passed to the inherited startConference, and disconnect forwards
 * to it.
 */
package com.taldavo.sdk.internal.visit.viewmodel;

import com.taldavo.sdk.internal.visit.controller.ParticipantController;
import com.taldavo.sdk.internal.entity.visit.VideoParticipantImpl;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;

/**
 * View model for a video participant, backed by a {@link ParticipantController}.
 */
public class ParticipantViewModel extends BaseVisitViewModel<ParticipantController, VideoParticipantImpl> {

    public ParticipantViewModel() {
    }

    public static ParticipantViewModel create() {
        return new ParticipantViewModel();
    }

    /**
     * Disconnects through the controller.
     */
    public void disconnect() {
        // The controller exists only after startConference has run, so this must be called after
        // it.
        controller.disconnect();
    }

    @Override
    public ParticipantController createController(VideoConfig config) {
        // The base class calls this only while no controller exists, so each view model creates at
        // most one controller.
        return new ParticipantController(config);
    }
}
