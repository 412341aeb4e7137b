/*
 * Checks that ConferenceController, started with a VisitTracker against a running platform server,
 * reports each request's outcome as a ServiceResponse on the stream returned by start. Responses
 * are collected in a list and looked up by request type. The tests show type 0 carrying the visit,
 * 6 the chat report command and 11 the guest invites, with status 0 on success and 1 when the
 * server does not know the visit.
 */
package com.taldavo.sdk.internal.visit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.entity.visit.GuestInvite;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;
import com.taldavo.sdk.internal.visitconsole.visit.VisitTracker;
import com.taldavo.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The conference's Retrofit callbacks deliver each outcome to the session's bundle through the controller. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceControllerTest {

    /**
     * Copy-on-write, so await can iterate the list while the subscriber appends to it.
     */
    private final List<ServiceResponse> responses = new CopyOnWriteArrayList<>();
    private PlatformServer server;

    @Before
    public void start() throws Exception {
        // A new server for every test, stopped after it.
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
    }

    @After
    public void stop() {
        server.stop();
    }

    private ConferenceController controller(String visitId) {
        // The controller reaches whatever server this resource string names; the tests rely on it
        // naming the server started above.
        String url = RuntimeEnvironment.getApplication().getString(R.string.platform_server_url);
        ConferenceController controller = new ConferenceController(new VideoConfig(url, visitId, true, 4, "MOBILE"));
        controller.start(new VisitTracker()).subscribe(responses::add);
        return controller;
    }

    /** Idles the main looper until a response of the type arrives (bounded: ten seconds). */
    private ServiceResponse await(int requestType) throws InterruptedException {
        // Each round runs the pending main-looper tasks, scans the list and sleeps 10 ms. The
        // first response of the requested type is returned, so repeated calls give the same one.
        // After ten seconds it fails.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceResponse response : responses) {
                if (response.getRequestType() == requestType) {
                    return response;
                }
            }
        }
        throw new AssertionError("no response of type " + requestType);
    }

    @Test
    public void visitChatReportAndGuestInvitesAreDelivered() throws Exception {
        String visitId = server.visits.newVisit().id;
        server.visits.visit(visitId).invites.add("x@y.co");
        ConferenceController controller = controller(visitId);
        assertEquals(visitId, await(0).getVisit().getId());
        assertNotNull(await(0).getVisit().getConference());

        controller.sendCommand("CHAT_REPORT");
        // The command is sent before begin; its type-6 response is only awaited after both calls.
        controller.begin();
        assertEquals(0, await(6).getStatus());
        assertEquals("", await(6).getResult());
        // The result is untyped and is cast to the invite list; the one invite added on the server
        // comes back with isSelected true.
        GuestInvite invite = ((List<GuestInvite>) await(11).getResult()).get(0);
        assertEquals("x@y.co", invite.getEmail());
        assertEquals(true, invite.isSelected());
    }

    @Test
    public void errorAnswersReportStatusOne() throws Exception {
        // With an id the server does not know, every request, including the first visit fetch,
        // answers with status 1.
        ConferenceController controller = controller("no-such-visit");
        controller.sendCommand("CHAT_REPORT");
        controller.begin();
        assertEquals(1, await(0).getStatus());
        assertEquals(1, await(6).getStatus());
        assertEquals(1, await(11).getStatus());
    }
}
