/*
 * Stand-in for the native WebRTC peer connection behind PeerLink, which needs a renderer and native
 * code that cannot run here. It joins the conference on the platform server named by the connection
 * information, follows who is in it, and reports the conference events to its listener as the
 * media player would: joined, started, all required joined, speaker changed, required participant
 * left and disconnected. It sends no media.
 */
package com.taldavo.sdk.internal.webrtc;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.logging.RemoteLogger;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerListener;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class StandInPeerLink implements PeerLink {

    static final long POLL_INTERVAL_MS = 1000;

    interface ConferenceService {
        @GET("visits/{sessionKey}/conference")
        Call<Conference> getConference(@Path("sessionKey") String sessionKey);
    }

    static class Conference {
        boolean memberConnected;
        Participant provider;
    }

    static class Participant {
        String participantId;
        String name;
    }

    private final ConferencePlayerListener listener;
    private final ConferencePlayerMetrics metrics = new ConferencePlayerMetrics();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> streamIds = new HashSet<>();
    private final Runnable poll = this::poll;
    private ConferenceService service;
    private ConnectionInfo connectionInfo;
    private RemoteLogger logger;
    private boolean joined;
    private String providerId;

    public StandInPeerLink(ConferencePlayerListener listener) {
        this.listener = listener;
        streamIds.add("audio");
        streamIds.add("video");
    }

    @Override
    public void connect(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        service = new Retrofit.Builder().baseUrl(connectionInfo.host)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .build().create(ConferenceService.class);
        log("connect " + connectionInfo.userId);
        poll();
    }

    private void poll() {
        service.getConference(connectionInfo.sessionKey).enqueue(new Callback<Conference>() {
            @Override
            public void onResponse(@NonNull Call<Conference> call, @NonNull Response<Conference> response) {
                if (service != null) {
                    if (response.isSuccessful()) {
                        onConference(response.body());
                    }
                    handler.postDelayed(poll, POLL_INTERVAL_MS);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Conference> call, @NonNull Throwable t) {
                if (service != null) {
                    handler.postDelayed(poll, POLL_INTERVAL_MS);
                }
            }
        });
    }

    private void onConference(Conference conference) {
        if (conference.memberConnected && !joined) {
            joined = true;
            metrics.setUserConnected();
            listener.onJoinedConference(connectionInfo.userId, metrics);
        } else if (!conference.memberConnected && joined) {
            joined = false;
            listener.onConferenceDisconnected(metrics);
        }
        String present = conference.provider != null ? conference.provider.participantId : null;
        if (joined && present != null && providerId == null) {
            providerId = present;
            metrics.setRequiredParticipantsConnected();
            listener.onConferenceStarted(connectionInfo.userId, metrics);
            listener.onConferenceAllRequiredParticipantsJoined(metrics);
            listener.onConferenceSpeakerChanged(present, conference.provider.name);
        } else if (present == null && providerId != null) {
            providerId = null;
            listener.onConferenceRequiredParticipantLeft(metrics);
        }
    }

    @Override
    public void addIceCandidate(IceCandidate candidate) {
        // Only logs the candidate; a WebRTC PeerConnection's addIceCandidate hands it to the
        // connection for connectivity checks.
        log("ice candidate " + candidate.sdpMid);
    }

    @Override
    public void addIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            addIceCandidate(candidate);
        }
    }

    @Override
    public void setRemoteDescription(SessionDescription description) {
        // Only logs the description type; a WebRTC PeerConnection's setRemoteDescription applies
        // the remote SDP to the session.
        log("remote description " + description.type);
    }

    @Override
    public boolean removeStreamIds(Set<String> labels) {
        return streamIds.removeAll(labels);
    }

    @Override
    public void disconnect() {
        service = null;
        handler.removeCallbacks(poll);
        log("disconnect");
    }

    @Override
    public void dispose() {
        disconnect();
        streamIds.clear();
    }

    @Override
    public void setRemoteLogger(RemoteLogger remoteWebrtcLogger) {
        this.logger = remoteWebrtcLogger;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
