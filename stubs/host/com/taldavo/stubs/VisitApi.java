/*
 * Part of the platform server stand-in (PlatformServer): the visit endpoints that the SDK's
 * VisitService and the PeerLink stand-in call, with each visit's and participant's state kept in
 * memory, and the provider's side and the member's media drop for runs and tests to act. Tests
 * read the state through visit(id) and participant(id).
 */
package com.taldavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.taldavo.stubs.PlatformServer.Pairing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.taldavo.stubs.PlatformServer.readJson;
import static com.taldavo.stubs.PlatformServer.send;

public class VisitApi {

    private static final Pattern VISIT_PATH = Pattern.compile("/visits(?:/([^/]+)(/.+)?)?");
    private static final Pattern PARTICIPANT_PATH = Pattern.compile("/participants/([^/]+)(/.+)");

    /** A visit: what the server reports and what the member, the provider and the device did. */
    public static class VisitState {
        public final String id;
        public String status = "WAITING";
        public String endReason;
        public boolean ended;
        public boolean videoDisabled;
        public int remainingMinutes = 15;
        public boolean extended;
        public boolean paidExtensionAvailable;
        /** The device response lacks the device and session ids. */
        public boolean withoutDeviceIds;
        public String providerName = "Dr. Jane Carter";
        public String specialty = "Family Medicine";
        public boolean providerJoined;
        /** The member's media dropped (the conference says the member is not connected). */
        public boolean memberDropped;
        /** What the console sent: connected and the media id, the last {state, metrics}, the last {connected, status}. */
        public boolean memberConnected;
        public String vendorId;
        public Map<String, Object> metrics;
        public Map<String, Object> statusUpdate;
        public boolean ivrInitiated;
        /** The invited guests' emails, all selected. */
        public final List<String> invites = new ArrayList<>();
        /** The pairing codes handed out for the visit's device, oldest first. */
        public final List<Pairing> pairings = new ArrayList<>();

        VisitState(String id) {
            this.id = id;
        }

        /** Ends the visit with the reason, unless it has already ended. */
        void end(String reason, String endStatus) {
            if (!ended) {
                ended = true;
                endReason = reason;
                status = endStatus;
            }
        }

        /** The latest of the visit's pairing codes that the device has paired, or null. */
        Pairing pairedDevice() {
            return pairings.stream().filter(pairing -> pairing.paired).reduce((first, last) -> last).orElse(null);
        }
    }

    /** A video participant of a visit. */
    public static class Participant {
        public final String id;
        public String status = "JOINED";
        public String lastCommand;

        Participant(String id) {
            this.id = id;
        }
    }

    private final PlatformServer server;
    private final Map<String, VisitState> visits = new ConcurrentHashMap<>();
    private final Map<String, Participant> participants = new ConcurrentHashMap<>();
    private int visitCount, participantCount;

    private VisitApi(PlatformServer server) {
        this.server = server;
    }

    /** Answers the visit and participant requests on the server. */
    public static VisitApi register(PlatformServer server) {
        VisitApi api = new VisitApi(server);
        server.route("/visits", api::visits);
        server.route("/participants", api::participants);
        return api;
    }

    public VisitState visit(String id) {
        return visits.get(id);
    }

    public Participant participant(String id) {
        return participants.get(id);
    }

    /** A new waiting visit with the defaults. */
    public synchronized VisitState newVisit() {
        VisitState visit = new VisitState("visit-" + ++visitCount);
        visits.put(visit.id, visit);
        return visit;
    }

    private synchronized void visits(HttpExchange exchange) throws IOException {
        Matcher path = VISIT_PATH.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        if (path.matches() && path.group(1) == null && method.equals("POST")) {
            Map<String, Object> body = body(exchange);
            VisitState visit = newVisit();
            visit.remainingMinutes = ((Number) body.getOrDefault("remainingMinutes", 15)).intValue();
            visit.paidExtensionAvailable = Boolean.TRUE.equals(body.get("paidExtensionAvailable"));
            visit.withoutDeviceIds = Boolean.TRUE.equals(body.get("withoutDeviceIds"));
            visit.videoDisabled = Boolean.TRUE.equals(body.get("videoDisabled"));
            visit.providerName = (String) body.getOrDefault("providerName", visit.providerName);
            visit.specialty = (String) body.getOrDefault("specialty", visit.specialty);
            send(exchange, 200, map("visitId", visit.id));
            return;
        }
        VisitState visit = path.matches() && path.group(1) != null ? visits.get(path.group(1)) : null;
        if (visit == null) {
            send(exchange, 404, map("error", "unknown visit"));
            return;
        }
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
        Map<String, Object> body;
        Object answer = null;
        switch (method + " " + (path.group(2) == null ? "" : path.group(2))) {
            case "GET ":
                answer = map("entity", entity(visit, base));
                break;
            case "POST /end":
                // the member left: before the provider joined, or after
                visit.end(visit.status.equals("WAITING") ? "MEMBER_DISCONNECT_PRE_THRESHOLD" : "MEMBER_DISCONNECT_POST_THRESHOLD", "ENDED");
                break;
            case "POST /cancel":
                visit.end("MEMBER_CANCEL", "CANCELED");
                break;
            case "POST /wrap-up":
                visit.end("MEMBER_END", "ENDED");
                answer = map("entity", entity(visit, base));
                break;
            case "POST /connected":
                body = body(exchange);
                visit.memberConnected = Boolean.TRUE.equals(body.get("connected"));
                visit.vendorId = (String) body.get("vendorId");
                break;
            case "POST /metrics":
                visit.metrics = body(exchange);
                break;
            case "POST /status":
                visit.statusUpdate = body(exchange);
                break;
            case "POST /extension":
                if (!visit.paidExtensionAvailable) {
                    send(exchange, 409, map("error", "no paid extension available"));
                    return;
                }
                visit.extended = true;
                visit.remainingMinutes += 10;
                visit.paidExtensionAvailable = false;
                break;
            case "GET /chat-report":
                answer = map("chatReport", "");
                break;
            case "POST /invites":
                for (Object email : (List<?>) body(exchange).get("invitees")) {
                    if (!visit.invites.contains(email)) {
                        visit.invites.add((String) email);
                    }
                }
                break;
            case "GET /invites":
                List<Object> invites = new ArrayList<>();
                visit.invites.forEach(email -> invites.add(map("email", email, "selected", true)));
                answer = map("guestInvites", invites);
                break;
            case "POST /ivr":
                visit.ivrInitiated = true;
                break;
            case "GET /device":
                Pairing pairing = server.newPairing();
                visit.pairings.add(pairing);
                answer = map("response", device(visit), "pairingInfo", map("pairingCode", pairing.code, "applicationServerUrl", base));
                break;
            case "GET /device/status":
                answer = map("response", device(visit));
                break;
            case "POST /device/offline":
                Pairing paired = visit.pairedDevice();
                if (paired != null) {
                    paired.online = false;
                }
                break;
            case "GET /conference":
                answer = map("memberConnected", !visit.memberDropped, "provider",
                        visit.providerJoined ? map("participantId", "provider-" + visit.id, "name", visit.providerName) : null);
                break;
            case "POST /provider/join":
                visit.providerJoined = true;
                visit.status = "IN_PROGRESS";
                break;
            case "POST /provider/leave":
                visit.providerJoined = false;
                break;
            case "POST /provider/end":
                visit.providerJoined = false;
                visit.end((String) body(exchange).getOrDefault("reason", "PROVIDER_END"), "ENDED");
                break;
            case "POST /member/drop":
                visit.memberDropped = true;
                break;
            case "POST /participants":
                Participant participant = new Participant("participant-" + ++participantCount);
                participants.put(participant.id, participant);
                answer = map("entity", entity(participant));
                break;
            default:
                send(exchange, 404, map("error", "unknown request"));
                return;
        }
        send(exchange, 200, answer);
    }

    private synchronized void participants(HttpExchange exchange) throws IOException {
        Matcher path = PARTICIPANT_PATH.matcher(exchange.getRequestURI().getPath());
        Participant participant = path.matches() ? participants.get(path.group(1)) : null;
        if (participant == null) {
            send(exchange, 404, map("error", "unknown participant"));
        } else if (path.group(2).equals("/commands")) {
            participant.lastCommand = (String) body(exchange).get("command");
            send(exchange, 200, map("entity", entity(participant)));
        } else if (path.group(2).equals("/disconnect")) {
            participant.status = "DISCONNECTED";
            send(exchange, 200, null);
        } else {
            send(exchange, 404, map("error", "unknown request"));
        }
    }

    private static Map<String, Object> entity(VisitState visit, String base) {
        return map("id", visit.id, "status", visit.status, "endReason", visit.endReason, "ended", visit.ended,
                "videoDisabled", visit.videoDisabled, "remainingMinutes", visit.remainingMinutes,
                "extended", visit.extended, "paidExtensionAvailable", visit.paidExtensionAvailable,
                "assignedProvider", map("fullName", visit.providerName, "specialty", map("name", visit.specialty)),
                "conference", map("provider", visit.providerJoined ? map("participantId", "provider-" + visit.id) : null,
                        "host", base, "token", "token-" + visit.id, "userId", "member-" + visit.id, "sessionKey", visit.id));
    }

    private static Map<String, Object> entity(Participant participant) {
        return map("id", participant.id, "status", participant.status, "lastCommand", participant.lastCommand);
    }

    private static Map<String, Object> device(VisitState visit) {
        Pairing paired = visit.pairedDevice();
        return map("deviceId", visit.withoutDeviceIds ? null : "tyto-" + visit.id,
                "sessionId", visit.withoutDeviceIds ? null : "session-" + visit.id,
                "devicePairingStatus", paired != null ? "PAIRED" : "NOT_PAIRED",
                "isDeviceOnline", paired != null && paired.online);
    }

    /** The request's JSON object; empty without a body. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        Map<String, Object> body = readJson(exchange, Map.class);
        return body != null ? body : Map.of();
    }

    /** A JSON object of the keys and values; null values are left out. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
