/*
 * Sits between the media player and one listener: each conference event first records a state name
 * and is then forwarded, while a separate loop reruns a refresh action on the main looper. The
 * state moves from NEW to INITIALIZED through initialize and then follows each event. It becomes
 * RESET or CLEARED when tracking stops, and a speaker change leaves it unchanged. clear also drops
 * the listener, so any later event only changes the state.
 */
package com.taldavo.sdk.internal.visitconsole.visit;

import android.os.Handler;
import android.os.Looper;

import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerListener;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;

/**
 * Keeps a visit current while it runs: it refreshes the visit's state at a fixed interval and passes
 * the media player's conference events on to its listener, remembering the last one as its state.
 */
public class VisitTracker implements ConferencePlayerListener {

    /**
     * The delay counts from the end of each refresh run, so the runs drift by the refresh's own
     * duration instead of keeping a strict 5000 ms grid.
     */
    public static final long REFRESH_INTERVAL_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConferencePlayerListener listener;
    private Runnable refresh;
    private String state = "NEW";

    public void initialize() {
        state = "INITIALIZED";
    }

    public String getState() {
        return state;
    }

    public void setListener(ConferencePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the refresh now and then at every interval until reset or clear.
     */
    public void track(Runnable refresh) {
        // Cancels any earlier loop, so two refresh actions never run side by side.
        stopTracking();
        // The wrapper reposts itself through the field, so stopTracking can remove it by the same
        // instance.
        this.refresh = () -> {
            refresh.run();
            handler.postDelayed(this.refresh, REFRESH_INTERVAL_MS);
        };
        // The first run is immediate and on the calling thread; later runs are on the main looper,
        // at about 5 s, 10 s and so on.
        this.refresh.run();
    }

    public void reset() {
        stopTracking();
        state = "RESET";
    }

    public void clear() {
        stopTracking();
        listener = null;
        state = "CLEARED";
    }

    private void stopTracking() {
        if (refresh != null) {
            handler.removeCallbacks(refresh);
            refresh = null;
        }
    }

    @Override
    public void onJoinedConference(String mediaId, ConferencePlayerMetrics playerMetrics) {
        state = "JOINED";
        // With a null listener, as after clear, the event still changes the state but goes no
        // further.
        if (listener != null) listener.onJoinedConference(mediaId, playerMetrics);
    }

    @Override
    public void onConferenceStarted(String mediaId, ConferencePlayerMetrics playerMetrics) {
        state = "STARTED";
        if (listener != null) listener.onConferenceStarted(mediaId, playerMetrics);
    }

    @Override
    public void onConferenceAllRequiredParticipantsJoined(ConferencePlayerMetrics playerMetrics) {
        state = "ALL_REQUIRED_JOINED";
        if (listener != null) listener.onConferenceAllRequiredParticipantsJoined(playerMetrics);
    }

    @Override
    public void onConferenceRequiredParticipantLeft(ConferencePlayerMetrics playerMetrics) {
        state = "REQUIRED_PARTICIPANT_LEFT";
        if (listener != null) listener.onConferenceRequiredParticipantLeft(playerMetrics);
    }

    @Override
    public void onConferenceDisconnected(ConferencePlayerMetrics playerMetrics) {
        state = "DISCONNECTED";
        if (listener != null) listener.onConferenceDisconnected(playerMetrics);
    }

    @Override
    public void onConferenceSpeakerChanged(String speakerId, String speakerName) {
        if (listener != null) listener.onConferenceSpeakerChanged(speakerId, speakerName);
    }
}
