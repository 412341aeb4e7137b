/*
 * Runs the visit console activity from its start, driven by scripted host lines and server posts.
 * It checks the outcome on screen, on the server's visit record, and in the destination the
 * activity finishes with. Each test starts visit-1 with JSON options such as paid extension or
 * remaining minutes, and keeps that visit's record for checks. Waits are in seconds. host.settle
 * is called after direct calls such as sendCommand, broadcasts and permission results, before
 * anything is checked.
 */
package com.taldavo.sdk.internal.visitconsole.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;
import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.VisitConsoleActivity;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.visit.VisitTracker;
import com.taldavo.stubs.HostRunner;
import com.taldavo.stubs.VisitApi.VisitState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The visit console from its start, run as a user runs it, against the server stand-in and the PeerLink stand-in.
 * In the view model's package to read the conference's tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitConsoleTest {

    private final HostRunner host = new HostRunner();
    private VisitState visit;

    private void start(String options) throws Exception {
        host.start("console", options);
        // The server's record of the started visit; checks read its fields as they stand at that
        // moment.
        visit = host.server.visits.visit("visit-1");
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private void act(String... lines) throws Exception {
        for (String line : lines) {
            host.act(line);
        }
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private String destination() {
        // A destination exists only once the activity is finishing; before that this returns null,
        // so a test expecting a destination fails if the console has not finished.
        return host.activity.isFinishing()
                ? shadowOf(host.activity).getResultIntent().getStringExtra(VisitConsoleActivity.EXTRA_DESTINATION) : null;
    }

    private VisitViewModel viewModel() {
        return new ViewModelProvider((FragmentActivity) host.activity).get(VisitViewModel.class);
    }

    /** The invite dialog's email row at the position. */
    private TextInputLayout row(int position) {
        // Returns the row view the layout manager has placed at the position; if that row is not
        // laid out it is null, and callers then throw.
        return (TextInputLayout) ((RecyclerView) host.find("recyclerView_add_guests")).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Sets the text directly without key events; the send button then validates whatever is in the
     * field.
     */
    private void type(int position, String email) {
        ((TextView) row(position).findViewById(R.id.awsdk_invite_guest_email)).setText(email);
    }

    @Test
    public void providerJoinsIsSpeakerAndConnectedIsRecordedThenLeavesAndEndsToWrapUp() throws Exception {
        start("{}");
        // wait 1 lets the console handle the join before the speaker name and the server's member
        // connection are checked.
        act("post visits/visit-1/provider/join", "wait 1");
        assertEquals("Dr. Jane Carter", text("console_speaker"));
        assertTrue(visit.memberConnected);
        assertEquals("member-visit-1", visit.vendorId);

        act("post visits/visit-1/provider/leave", "wait 1");
        assertEquals("Dr. Jane Carter has left the visit.", text("console_participant_state"));
        // By wait 5 after the provider's end, the activity must be finishing with
        // WRAP_UP_AFTER_PROVIDER_END.
        act("post visits/visit-1/provider/end", "wait 5");
        assertEquals("WRAP_UP_AFTER_PROVIDER_END", destination());
    }

    @Test
    public void declinedAndUnknownEndReasonsReachTheirDestinations() throws Exception {
        start("{}");
        act("post visits/visit-1/provider/end {\"reason\":\"PROVIDER_DECLINE\"}", "wait 5");
        assertEquals("PROVIDER_DECLINED", destination());

        // The first activity has already finished, so a second visit is created on the server and
        // a new console is built for visit-2; later act lines drive the activity now set on host.
        host.post("visits", "{}");
        VideoConfig config = new VideoConfig(host.activity.getString(R.string.platform_server_url), "visit-2", true, 4, "MOBILE");
        host.activity = Robolectric.buildActivity(VisitConsoleActivity.class,
                VisitConsoleActivity.createIntent(host.activity, config)).setup().get();
        act("post visits/visit-2/provider/end {\"reason\":\"SYSTEM_ERROR\"}", "wait 5");
        // A reason other than PROVIDER_DECLINE, here SYSTEM_ERROR, gives PROVIDER_GONE.
        assertEquals("PROVIDER_GONE", destination());
    }

    @Test
    public void endDialogEndsTheVisitOnServerAndDisposesTheConference() throws Exception {
        start("{}");
        act("post visits/visit-1/provider/join", "wait 1", "tap console_end_button", "tap positive");
        assertTrue(visit.ended);
        assertEquals("WRAP_UP_AFTER_PROVIDER_END", destination());

        // Read after the end, the tracker must be CLEARED and stay so after the server later
        // reports a leave.
        VisitTracker tracker = viewModel().controller.getVisitTracker();
        assertEquals("CLEARED", tracker.getState());
        act("post visits/visit-1/provider/leave", "wait 2");
        assertEquals("CLEARED", tracker.getState()); // a peer link still polling would report the leave to it
    }

    @Test
    public void endingBeforeBothConnectedCancelsTheVisitAsFailed() throws Exception {
        start("{}");
        // No provider has joined, so ending now is a cancel: the server gets MEMBER_CANCEL with
        // metrics, and the destination is VISIT_FAILED.
        act("tap console_end_button", "tap positive");
        assertEquals("MEMBER_CANCEL", visit.endReason);
        assertNotNull(visit.metrics);
        assertEquals("VISIT_FAILED", destination());
    }

    @Test
    public void paidExtensionOfferAcceptedIsConfirmedAndAnotherConfirmIsRefused() throws Exception {
        start("{\"paidExtensionAvailable\":true,\"remainingMinutes\":1}");
        // The offer text uses the remainingMinutes option, here 1.
        assertEquals("Minutes left: 1. Extend this visit?", text("console_extension_text"));
        act("tap console_extension_accept");
        assertTrue(visit.extended);
        assertFalse(host.activity.findViewById(R.id.console_extension_offer).isShown());

        // The accept tap already confirmed the extension, so a second confirm sent straight to the
        // view model is refused and shows the extension error alert.
        viewModel().sendCommand(BaseVisitViewModel.CONFIRM_EXTENSION_COMMAND);
        host.settle();
        assertEquals(host.activity.getString(R.string.awsdk_alert_extension_error), text("console_alert"));
    }

    @Test
    public void pausedVideoShowsTheCameraPausedUntilThePairingScreensClearIt() throws Exception {
        start("{}");
        act("tap console_video_button");
        assertTrue(host.find("console_camera_paused").isShown());
        // Continue on the Wi-Fi screen is tapped without typing a network; closing the QR screen
        // is enough to clear the camera-paused view.
        act("tap console_device_button", "tap tyto_init_continue_button", "tap continue_button", "tap qrCloseButton");
        assertFalse(host.activity.findViewById(R.id.console_camera_paused).isShown());
    }

    @Test
    public void oneMinuteLeftShowsTheWarning() throws Exception {
        start("{\"remainingMinutes\":1}");
        // With one minute left at start, the warning shows at once with no wait.
        assertEquals(host.activity.getString(R.string.awsdk_alert_minute_warning), text("console_alert"));
    }

    @Test
    public void inviteDialogSendsValidEmailsAndShowsOnlyTheListAtTheMaximum() throws Exception {
        start("{}");
        visit.invites.add("x@y.co");
        act("tap console_invite_button");
        // The invite already on the server is listed first among the invited guests.
        assertEquals("x@y.co", ((TextView) ((RecyclerView) host.find("recyclerView_invited_guests")).getChildAt(0)).getText().toString());
        type(0, "a@b.co");
        type(1, "c@d.co");
        act("tap btn_send_invite");
        // Send appends the two typed emails after the existing one, in row order, and reports
        // status 0.
        assertEquals(List.of("x@y.co", "a@b.co", "c@d.co"), visit.invites);
        assertEquals("Guest invites sent (status 0)", text("console_invite_count"));

        act("tap console_invite_button");
        type(0, "not-an-email");
        act("tap btn_send_invite");
        // An invalid email sets an error on its row and sends nothing, so the server keeps three
        // invites.
        assertEquals(host.activity.getString(R.string.awsdk_invite_guest_invalid_email), row(0).getError().toString());
        assertEquals(3, visit.invites.size());
        type(0, "e@f.co");
        // With the server down, the send still reports, now with status 2.
        act("server down", "tap btn_send_invite");
        assertEquals("Guest invites sent (status 2)", text("console_invite_count"));

        // Added directly on the server to make four; with four invited, the dialog shows only the
        // invited list and hides the add rows and the send button.
        visit.invites.add("e@f.co");
        act("server up", "tap console_invite_button");
        RecyclerView invited = (RecyclerView) host.find("recyclerView_invited_guests");
        assertEquals(4, invited.getAdapter().getItemCount());
        assertFalse(invited.getRootView().findViewById(R.id.recyclerView_add_guests).isShown());
        assertFalse(invited.getRootView().findViewById(R.id.btn_send_invite).isShown());
    }

    @Test
    public void userTimeoutWithIvrRequestsCallbackAndCallMeBackInitiatesIvr() throws Exception {
        start("{}");
        // After the member drop, 61 more seconds pass before the state shows the IVR timeout text
        // that offers the callback.
        act("post visits/visit-1/member/drop", "wait 1", "wait 61");
        assertEquals(host.activity.getString(R.string.awsdk_state_ivr_timeout), text("console_participant_state"));
        act("tap console_callback_button");
        assertTrue(visit.ivrInitiated);
        assertEquals("IVR_INITIATED", destination());
    }

    @Test
    public void headsetAndScoBroadcastsRouteTheAudio() throws Exception {
        start("{}");
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone starts on. A plugged headset (state 1) turns it off and SCO connected turns
        // Bluetooth SCO on. SCO disconnected turns SCO off again, and the speakerphone stays off
        // because the headset is still plugged.
        assertTrue(audio.isSpeakerphoneOn());
        Context app = host.activity.getApplicationContext();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertFalse(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        host.settle();
        assertTrue(audio.isBluetoothScoOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        host.settle();
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void deniedPermissionsEndTheVisitAsConsumerCanceled() throws Exception {
        start("{}");
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The activity must first have asked for camera and microphone together; the result is
        // then fed back with request code 1 and both permissions denied.
        assertEquals(List.of(permissions), List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(visit.ended);
        assertEquals("CONSUMER_CANCELED", destination());
    }

    @Test
    public void threeMinutesInTheBackgroundEndTheVisit() throws Exception {
        start("{}");
        // Only onStop is called. 179 seconds later the visit is still open, and the 180th second
        // (three minutes) ends it with CONSUMER_DISCONNECTED.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.activity);
        act("wait 179");
        assertFalse(visit.ended);
        act("wait 1");
        assertTrue(visit.ended);
        assertEquals("CONSUMER_DISCONNECTED", destination());
    }
}
