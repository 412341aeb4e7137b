package com.taldavo.sdk.internal.visit.viewmodel;

import androidx.databinding.BaseObservable;

import com.taldavo.sdk.internal.visit.controller.VisitController;
import com.taldavo.sdk.internal.entity.AbsIdEntity;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.visit.VisitTracker;

import conference.session.bundle.ConferenceBundle;

/**
 * Base class for view models that own a VisitController and a VisitTracker.
 *
 * @param <C> Concrete VisitController
 * @param <E> Visit entity
 * @see BaseObservable
 * @see ConferenceViewModel
 * @see ParticipantViewModel
 */
public abstract class BaseVisitViewModel<C extends VisitController<?, ?, E>, E extends AbsIdEntity> extends BaseObservable {

    /**
     * The controller, created lazily on the first start.
     */
    protected C controller = null;

    /**
     * The visit tracker handed to the controller on start.
     */
    protected VisitTracker visitTracker = new VisitTracker();

    /**
     * Pass a command to the controller.
     *
     * @param command The command to send.
     */
    public void sendCommand(String command) {
        // Requires startConference to have run first, since the controller is null until then.
        controller.sendCommand(command);
    }

    /**
     * Create the controller if needed, initialize the tracker, and start the controller with it.
     *
     * @param config The video configuration.
     * @return {@link ConferenceBundle}
     */
    public ConferenceBundle startConference(VideoConfig config) {
        // The controller is created and the tracker initialized only on the first start. Later
        // starts reuse both and pass the same tracker again.
        if (controller == null) {
            controller = createController(config);
            visitTracker.initialize();
        }

        return controller.start(visitTracker);
    }

    /**
     * Get a reference to the VisitTracker.
     *
     * @return {@link VisitTracker}
     */
    public VisitTracker getVisitTracker() {
        return visitTracker;
    }

    /**
     * Release the controller.
     */
    public void release() {
        // The controller reference is kept after release, so a later startConference starts this
        // same controller without reinitializing the tracker.
        controller.release();
    }

    /**
     * Get a reference to the visit entity.
     *
     * @return the entity held by the controller
     */
    public E getVisit() {
        return controller.getEntity();
    }

    /**
     * Called at most once per view model, from the first startConference.
     */
    public abstract C createController(VideoConfig config);
}
