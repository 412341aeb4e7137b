/*
 * Turns the view model's calls into visit requests, each tagged with a request type that its
 * callback hands back, so every answer takes the same path through onEntityReceived,
 * onRequestStatus or post. entity starts as an id-only placeholder. The peer link is created from
 * the first answer that shows a running visit with a conference. Teardown is two steps: release
 * disconnects the link, and cleanup disposes of it and forgets it.
 */
package com.taldavo.sdk.internal.visit.controller;

import com.taldavo.sdk.internal.entity.visit.GuestInvite;
import com.taldavo.sdk.internal.entity.visit.VisitImpl;
import com.taldavo.sdk.internal.entity.wrapper.EntityWrapper;
import com.taldavo.sdk.internal.logging.RemoteLogger;
import com.taldavo.sdk.internal.visit.callback.ChatReportCallback;
import com.taldavo.sdk.internal.visit.callback.EmptyBodyCallback;
import com.taldavo.sdk.internal.visit.callback.EntityCallback;
import com.taldavo.sdk.internal.visit.callback.GuestInvitesCallback;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;
import com.taldavo.sdk.internal.webrtc.PeerLink;
import com.taldavo.sdk.internal.webrtc.StandInPeerLink;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The requests of a conference visit. Each outcome reaches the view model as a ServiceResponse of
 * the request's type:
 * <ul>
 * <li>start: 0, the visit's state, which the VisitTracker keeps current while the visit runs</li>
 * <li>reset: 1, end visit; once the server has ended it, the visit's state (0) once more, whose end
 * reason takes the console where the visit ended</li>
 * <li>updateStatus: 2, send connected (with the media id)</li>
 * <li>submitPlayerMetrics: 3, send metrics (recordPlayerMetrics records them with the tracker's state)</li>
 * <li>sendCommand(CONFIRM_EXTENSION): 4, confirm the paid extension</li>
 * <li>sendCommand(CANCEL_VISIT): 5, cancel a visit that ended before both sides connected</li>
 * <li>sendCommand(CHAT_REPORT): 6, the chat report</li>
 * <li>setInvitees: 7, invite guests</li>
 * <li>end: 8, IVR initiated (call me back)</li>
 * <li>updateVisit: 9, the visit's status</li>
 * <li>sendCommand(WRAP_UP): 10, wrap up</li>
 * <li>begin: 11, the guest invites</li>
 * </ul>
 * The conference's peer connection is made once the visit's conference is known, and disconnected
 * and disposed when the visit ends.
 */
public class ConferenceController extends VisitController<VisitService, EntityWrapper<VisitImpl>, VisitImpl> {

    private static final String VIDEO_STREAM = "video";

    /**
     * Hold the last recorded values until submitPlayerMetrics sends them; both are null if nothing
     * has been recorded.
     */
    private ConferencePlayerMetrics metrics;
    private String trackerState;
    /**
     * Null until a running visit with a conference arrives, and again after cleanup; while it is
     * set, connect has already been called.
     */
    private PeerLink peerLink;

    public ConferenceController(VideoConfig config) {
        super(config, VisitService.class);
        // Id-only placeholder, so before the first answer entity is not null and entity.isEnded()
        // is false.
        entity = new VisitImpl(config.getVisitId());
    }

    private String visitId() {
        return config.getVisitId();
    }

    @Override
    protected void onStart() {
        // The fetch goes through tracker.track rather than being sent once, and its answers arrive
        // as type 0.
        tracker.track(() -> service.getVisit(visitId()).enqueue(new EntityCallback<EntityWrapper<VisitImpl>, VisitImpl>(this, 0, "get visit")));
    }

    @Override
    public void onEntityReceived(VisitImpl visit, int requestType) {
        super.onEntityReceived(visit, requestType);
        // peerLink == null makes this a one-time setup: later answers with the same conference do
        // not reconnect, and an answer that is already ended never creates a link.
        if (peerLink == null && !visit.isEnded() && visit.getConference() != null) {
            VisitImpl.Conference conference = visit.getConference();
            peerLink = new StandInPeerLink(tracker);
            peerLink.setRemoteLogger(new RemoteLogger(getTag()));
            peerLink.connect(new PeerLink.ConnectionInfo(conference.getHost(), conference.getToken(), conference.getUserId(), conference.getSessionKey()));
        }
    }

    public void reset() {
        service.endVisit(visitId()).enqueue(new EmptyBodyCallback<>(this, 1, "end visit"));
    }

    @Override
    public void onRequestStatus(int requestType, int status) {
        super.onRequestStatus(requestType, status);
        // Only a type 1 answer with status 0 triggers this, and only while the held visit is not
        // yet marked ended. The fetch is sent directly, not through tracker.track, so it runs once
        // and arrives as type 0. For example, reset, then status 0 with isEnded() false, then one
        // "get visit".
        if (requestType == 1 && status == 0 && !entity.isEnded()) {
            service.getVisit(visitId()).enqueue(new EntityCallback<EntityWrapper<VisitImpl>, VisitImpl>(this, 0, "get visit"));
        }
    }

    public void updateStatus(boolean connected, String vendorId) {
        Map<String, Object> body = new HashMap<>();
        body.put("connected", connected);
        body.put("vendorId", vendorId);
        service.sendConnected(visitId(), body).enqueue(new EmptyBodyCallback<>(this, 2, "send connected"));
    }

    /**
     * Only stores the values; nothing is sent until submitPlayerMetrics, and a later call
     * overwrites them.
     */
    public void recordPlayerMetrics(ConferencePlayerMetrics metrics, String trackerState) {
        this.metrics = metrics;
        this.trackerState = trackerState;
    }

    public void submitPlayerMetrics() {
        Map<String, Object> body = new HashMap<>();
        // Sends whatever recordPlayerMetrics stored last; without an earlier call both values are
        // null.
        body.put("state", trackerState);
        body.put("metrics", metrics);
        service.sendMetrics(visitId(), body).enqueue(new EmptyBodyCallback<>(this, 3, "send metrics"));
    }

    @Override
    public void sendCommand(String command) {
        // A switch on a String compares with equals, so a null command throws NullPointerException
        // before any case, and an unknown one throws IllegalArgumentException and sends nothing.
        switch (command) {
            case "CONFIRM_EXTENSION":
                service.confirmExtension(visitId()).enqueue(new EmptyBodyCallback<>(this, 4, "confirm extension"));
                break;
            case "CANCEL_VISIT":
                service.cancelVisit(visitId()).enqueue(new EmptyBodyCallback<>(this, 5, "cancel visit"));
                break;
            case "CHAT_REPORT":
                service.getChatReport(visitId()).enqueue(new ChatReportCallback(this, 6, "chat report"));
                break;
            case "WRAP_UP":
                // Wrap up answers with the visit itself, so it uses an EntityCallback like a fetch
                // but is tagged type 10.
                service.wrapUp(visitId()).enqueue(new EntityCallback<EntityWrapper<VisitImpl>, VisitImpl>(this, 10, "wrap up"));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    public void setInvitees(List<String> guestEmails) {
        service.inviteGuests(visitId(), Collections.singletonMap("invitees", guestEmails)).enqueue(new EmptyBodyCallback<>(this, 7, "invite guests"));
    }

    public void end() {
        // Sends only the IVR request; the peer link stays untouched until release and cleanup.
        service.initiateIvr(visitId()).enqueue(new EmptyBodyCallback<>(this, 8, "IVR initiated"));
    }

    public void updateVisit(long connected, String status) {
        Map<String, Object> body = new HashMap<>();
        // connected is a long here, unlike the boolean in updateStatus.
        body.put("connected", connected);
        body.put("status", status);
        service.updateVisit(visitId(), body).enqueue(new EmptyBodyCallback<>(this, 9, "update visit"));
    }

    public void begin() {
        service.getGuestInvites(visitId()).enqueue(new GuestInvitesCallback(this, 11, "guest invites"));
    }

    /**
     * Without video the user's video stream leaves the peer connection.
     */
    public void setVideoEnabled(boolean enabled) {
        // Only false does anything, and only once a link exists; true leaves the link as it is.
        if (!enabled && peerLink != null) {
            peerLink.removeStreamIds(Collections.singleton(VIDEO_STREAM));
        }
    }

    public void onChatReportReceived(String chatReport, int requestType) {
        // Posted with status 0, the report text as data and null as the last argument.
        post(requestType, 0, chatReport, null);
    }

    public void onGuestInvitesReceived(List<GuestInvite> guestInvites, int requestType) {
        post(requestType, 0, guestInvites, null);
    }

    @Override
    public void release() {
        // Disconnects but keeps the reference, so cleanup can still dispose of it; after cleanup
        // this does nothing.
        if (peerLink != null) {
            peerLink.disconnect();
        }
    }

    public void cleanup() {
        if (peerLink != null) {
            // Clearing the field makes a second cleanup do nothing and lets a later running visit
            // with a conference create a new link.
            peerLink.dispose();
            peerLink = null;
        }
    }
}
