package com.taldavo.sdk.internal.webrtc;

import java.util.List;
import java.util.Set;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import com.taldavo.sdk.internal.logging.RemoteLogger;

/**
 * A very simple interface for interacting with a peer to peer connection.
 */
public interface PeerLink {

    /**
     * Connects using the given connection information.
     *
     * @param connectionInfo  Connection information.
     */
    void connect(ConnectionInfo connectionInfo);


    void addIceCandidate(IceCandidate candidate);

    /**
     * Batch form of addIceCandidate.
     */
    void addIceCandidates(IceCandidate[] candidates);

    /**
     * Sets the remote session description.
     *
     * @param description  the current remote description
     */
    void setRemoteDescription(SessionDescription description);


    /**
     * Remove named streams from the peerconnection.
     *
     * @param labels  stream labels to remove
     *
     * @return whether the streams were removed
     */
    boolean removeStreamIds(Set<String> labels);

    /**
     * Close the peerconnection.
     */
    void disconnect();

    /**
     * Disposes the peerconnection.
     */
    void dispose();

    void setRemoteLogger(RemoteLogger remoteWebrtcLogger);


    class PeerConfig {
        /**
         * These fields are package-private and final, so only classes in this package can read
         * them and none can reassign them.
         */
        final String label;
        final List<PeerConnection.IceServer> iceServers;
        final boolean cpuOveruseDetectionEnabled;

        public PeerConfig(String label, List<PeerConnection.IceServer> iceServers, boolean enableCpuOveruseDetection,
                          List<IceCandidate> remoteIceCandidates) {
            this.label = label;
            // The list is kept by reference, so later changes by the caller show through in this
            // config.
            this.iceServers = iceServers;
            this.cpuOveruseDetectionEnabled = enableCpuOveruseDetection;
        }

    }

    /**
     * Information needed to establish a connection.
     */
    class ConnectionInfo {
        public final String host;
        public final String token;
        public final String userId;
        public final String sessionKey;

        /**
         * Constructor.
         *
         * @param host  host
         * @param token  token
         * @param userId  user id
         * @param sessionKey  session key
         */
        public ConnectionInfo(String host, String token, String userId, String sessionKey) {
            // No argument is checked, so any field may hold null.
            this.host = host;
            this.token = token;
            this.userId = userId;
            this.sessionKey = sessionKey;
        }
    }

}
