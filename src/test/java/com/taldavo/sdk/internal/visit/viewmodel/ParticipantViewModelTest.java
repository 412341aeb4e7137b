/*
 * Runs ParticipantViewModel through a whole video session against the platform server:
 * startConference, one command, disconnect and release. Each step is checked on the server's
 * participant record and on the responses from the stream that startConference returns. Responses
 * must arrive in request order as types 0, 1 and 2, all with status 0, and release must add none.
 */
package com.taldavo.sdk.internal.visit.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;
import com.taldavo.stubs.PlatformServer;
import com.taldavo.stubs.VisitApi.Participant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A visit's video participant through its view model and ParticipantController against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantViewModelTest {

    private final List<ServiceResponse> responses = new CopyOnWriteArrayList<>();
    private PlatformServer server;

    @Before
    public void start() throws Exception {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Idles the main looper until the responses have arrived (bounded: ten seconds). */
    private void awaitResponses(int count) throws InterruptedException {
        // Stops once count responses are in or ten seconds pass, idling the main looper each
        // round; the exact equality afterwards also fails when more than count have arrived.
        for (long end = System.currentTimeMillis() + 10_000; responses.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, responses.size());
    }

    @Test
    public void videoParticipantStartsSendsCommandsDisconnectsAndReleases() throws Exception {
        String visitId = server.visits.newVisit().id;
        ParticipantViewModel viewModel = ParticipantViewModel.create();
        viewModel.startConference(new VideoConfig(RuntimeEnvironment.getApplication().getString(R.string.platform_server_url), visitId, true, 4, "MOBILE")).subscribe(responses::add);
        awaitResponses(1);
        // The participant is looked up once and read again later, so the server updates this same
        // record in place.
        Participant participant = server.visits.participant(viewModel.getVisit().getId());
        assertEquals("JOINED", participant.status);

        viewModel.sendCommand("MUTE_AUDIO");
        awaitResponses(2);
        assertEquals("MUTE_AUDIO", participant.lastCommand);
        assertEquals("MUTE_AUDIO", viewModel.getVisit().getLastCommand());

        viewModel.disconnect();
        awaitResponses(3);
        assertEquals("DISCONNECTED", participant.status);
        viewModel.release();
        // The sleep and idle give any late response after release a chance to arrive before the
        // count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, responses.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, responses.get(i).getRequestType());
            assertEquals(0, responses.get(i).getStatus());
        }
    }
}
