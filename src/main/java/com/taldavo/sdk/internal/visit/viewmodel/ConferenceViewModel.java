package com.taldavo.sdk.internal.visit.viewmodel;

import androidx.annotation.Nullable;

import com.taldavo.sdk.internal.visit.controller.ConferenceController;
import com.taldavo.sdk.internal.entity.visit.VisitImpl;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;

import java.util.List;

/**
 * View model for a conference visit, backed by a {@link ConferenceController}.
 *
 * @see BaseVisitViewModel
 */
public class ConferenceViewModel extends BaseVisitViewModel<ConferenceController, VisitImpl> {

    /**
     * Private; instances come only from create().
     */
    private ConferenceViewModel() {
    }

    public static ConferenceViewModel create() {
        return new ConferenceViewModel();
    }

    /**
     * Pass the player metrics and the tracker state to the controller.
     *
     * @param conferencePlayerMetrics The player metrics.
     */
    public void recordPlayerMetrics(ConferencePlayerMetrics conferencePlayerMetrics) {
        // The tracker state is sampled at the moment of the call and passed alongside the metrics.
        controller.recordPlayerMetrics(conferencePlayerMetrics, visitTracker.getState());
    }

    /**
     * Resets the visit tracker and the controller.
     */
    public void reset() {
        // The tracker is reset before the controller.
        visitTracker.reset();
        controller.reset();
    }

    /**
     * Begins the conference.
     */
    public void begin() {
        controller.begin();
    }

    /**
     * Ends the conference.
     */
    public void end() {
        controller.end();
    }

    /**
     * Clears the tracker, then releases and cleans up the controller, in that order. The
     * controller reference stays set afterwards.
     */
    public void cleanup() {
        visitTracker.clear();
        controller.release();
        controller.cleanup();
    }

    @Override
    public ConferenceController createController(VideoConfig config) {
        // Invoked by BaseVisitViewModel.startConference on the first start only.
        return new ConferenceController(config);
    }

    /**
     * Publishes status through the controller.
     *
     * @param isAvailable True if visit is available.
     */
    public void updateStatus(boolean isAvailable, @Nullable String reason) {
        controller.updateStatus(isAvailable, reason);
    }

    /**
     * Provide the controller with a list of guests to invite.
     *
     * @param guestEmails List of guests to invite.
     */
    public void setInvitees(List<String> guestEmails) {
        controller.setInvitees(guestEmails);
    }

    /**
     * Sets whether video is enabled.
     *
     * @param isEnabled True if video is enabled.
     */
    public void setVideoEnabled(boolean isEnabled) {
        controller.setVideoEnabled(isEnabled);
    }

    /**
     * Metrics are recorded together with the tracker state before submitPlayerMetrics, which takes
     * no arguments, is called.
     */
    public void reportPlayerMetrics(ConferencePlayerMetrics conferencePlayerMetrics) {
        recordPlayerMetrics(conferencePlayerMetrics);

        controller.submitPlayerMetrics();
    }

    /**
     * Publishes a visit update through the controller.
     *
     * @param connected numeric value passed to the controller
     * @param status    status text
     */
    public void updateVisit(long connected, String status) {
        // connected is passed through unchanged as a long.
        controller.updateVisit(connected, status);
    }
}
