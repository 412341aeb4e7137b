/*
 * Drives the member app's Tyto Live Stream setup under Robolectric through text commands given to
 * a HostRunner, which can type, tap, scan, take the server down or up, move the app between
 * background and foreground, and advance time in seconds. Each test walks one path through the
 * Wi-Fi, QR code, connected and status screens. It checks the fragment on top, its arguments and
 * texts, the latest dialog, and finally whether the activity finished with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.tyto.TytoLiveStreamQrStatusEnum;
import com.taldavo.stubs.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The member app's Tyto Live Stream setup from its start, run as a user runs it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TytoLiveStreamSetupTest {

    /**
     * A new runner for each test instance; start brings the app up and stop shuts down its server
     * after every test.
     */
    private final HostRunner host = new HostRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Runs the commands one after another, each as a single step.
     */
    private void act(String... lines) throws Exception {
        for (String line : lines) {
            host.act(line);
        }
    }

    private void enterNetworkAndContinue() throws Exception {
        // The network name and password typed here are what later assertions expect on the QR
        // screen and on the device.
        act("type ssid_edit_text HomeNet", "type password_edit_text secret1", "tap continue_button");
    }

    /** The screen on top: the last screen fragment added. */
    private Fragment top() {
        List<Fragment> fragments = ((FragmentActivity) host.activity).getSupportFragmentManager().getFragments();
        // Walks from the newest fragment back, skipping those with no view and dialog fragments;
        // if none qualifies, the index drops below zero and get throws IndexOutOfBoundsException.
        for (int i = fragments.size() - 1; ; i--) {
            if (fragments.get(i).getView() != null && !(fragments.get(i) instanceof DialogFragment)) {
                return fragments.get(i);
            }
        }
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private void assertStatusScreen(TytoLiveStreamQrStatusEnum status, int headline) {
        assertTrue(top() instanceof TytoLiveStreamQRStatusFragment);
        // The status screen must have been opened with this status argument and show the matching
        // headline.
        assertEquals(status, top().getArguments().getSerializable("status"));
        assertEquals(host.activity.getString(headline), text("tyto_status_main_headline"));
    }

    private void assertDialog(int message) {
        // Compares against the message view of the most recent dialog, so an earlier dialog cannot
        // satisfy the check.
        assertEquals(host.activity.getString(message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private void assertEnded(int resultCode) {
        // Setup counts as ended only when the activity is finishing with the given result code.
        assertTrue(host.activity.isFinishing());
        assertEquals(resultCode, shadowOf(host.activity).getResultCode());
    }

    @Test
    public void wifiScreenTogglesThePasswordContinuesWithTheNetworkAndToolbarBackCancels() throws Exception {
        act("type ssid_edit_text HomeNet", "type password_edit_text secret1", "tap tyto_reveal_password");
        TextView password = (TextView) host.find("password_edit_text");
        // A null transformation means the password is shown in plain text, and the toggle's label
        // then reads "Hide".
        assertNull(password.getTransformationMethod());
        assertEquals("Hide", text("tyto_reveal_password"));
        act("tap tyto_reveal_password");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        act("tap continue_button");
        assertTrue(top() instanceof TytoLiveStreamQrCodeFragment);
        assertEquals("HomeNet", top().getArguments().getString("ssid"));
        assertEquals("secret1", top().getArguments().getString("password"));

        // Back returns from the QR screen to the Wi-Fi screen, whose toolbar then ends setup as
        // cancelled.
        act("back", "tap tytoSsiddToolbar");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void qrScreenShowsTheNetworkTimeAndServerCodeAndCancelAsksFirst() throws Exception {
        enterNetworkAndContinue();
        act("scan");
        // The expected text is built from the typed network, the device's UTC time and the
        // server's current pairing code, so it matches only when the QR carries all of them.
        assertEquals(":V4:7::0:,,,7,HomeNetsecret1," + host.device.utcTime + ",12,SG9tZU5ldA==\n,"
                + host.server.memberPairing.code + ",vExternal", host.device.text);

        act("tap tyto_cancel_pairing_button");
        assertDialog(R.string.tyto_dialog_content);
        // The positive button keeps setup running; only the negative button ends it.
        act("tap positive");
        assertFalse(host.activity.isFinishing());
        act("tap tyto_cancel_pairing_button", "tap negative");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void pairedDeviceOpensTheConnectedScreenWhoseDoneEndsAsPaired() throws Exception {
        enterNetworkAndContinue();
        act("scan", "tap tyto_qr_continue_button");
        assertTrue(top() instanceof TytoLiveStreamConnectedFragment);

        // Pairing a different device goes back to the Wi-Fi screen, and back then returns to the
        // connected screen.
        act("tap pair_different_device_layout");
        assertTrue(top() instanceof TytoLiveStreamSsidFragment);
        act("back", "tap tyto_paired_button");
        assertEnded(Activity.RESULT_OK);
    }

    @Test
    public void notPairedShowsNotOnlineThenWifiFromErrorWhereAFailureIsPermanent() throws Exception {
        enterNetworkAndContinue();
        // Continuing without scanning leaves the device unpaired, which shows the not-online
        // status.
        act("tap tyto_qr_continue_button");
        assertStatusScreen(TytoLiveStreamQrStatusEnum.NOT_ONLINE, R.string.tyto_status_main_text_general_error);

        act("tap tyto_status_continue_button");
        assertTrue(top() instanceof TytoLiveStreamSsidFragment);
        enterNetworkAndContinue();
        // The same server failure that gives NETWORK_ERROR on a first attempt gives the permanent
        // variant after returning from an error screen, with the continue button hidden.
        act("server down", "tap tyto_qr_continue_button");
        assertStatusScreen(TytoLiveStreamQrStatusEnum.NETWORK_ERROR_PERMANENT, R.string.tyto_status_main_text_connection);
        assertFalse(top().requireView().findViewById(R.id.tyto_status_continue_button).isShown());

        act("tap tyto_status_skip_button");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void networkErrorScreenContinueEndsSetup() throws Exception {
        enterNetworkAndContinue();
        act("server down", "tap tyto_qr_continue_button");
        assertStatusScreen(TytoLiveStreamQrStatusEnum.NETWORK_ERROR, R.string.tyto_status_main_text_connection);
        act("tap tyto_status_continue_button");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void serverDownShowsRetryDialogWhoseRetryShowsTheQrAndGoBackEndsSetup() throws Exception {
        // With the server down before the network is entered, the QR code has nothing to draw and
        // a retry dialog appears.
        act("server down");
        enterNetworkAndContinue();
        assertDialog(R.string.tyto_error_dialog_content);
        assertNull(((ImageView) host.find("tyto_qr_code_image")).getDrawable());

        // Once the server is back, retry loads the code and the QR image gets a drawable.
        act("server up", "tap positive");
        assertNotNull(((ImageView) host.find("tyto_qr_code_image")).getDrawable());

        // Continue before any code arrived.
        act("server down", "back", "tap continue_button", "tap tyto_qr_continue_button");
        assertStatusScreen(TytoLiveStreamQrStatusEnum.NETWORK_ERROR, R.string.tyto_status_main_text_connection);
        // The negative button of the dialog still showing ends setup as cancelled.
        act("tap negative");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void fiveMinutesAfterTheCodeTheTimeoutScreenGivesANewQrForTheSameNetwork() throws Exception {
        enterNetworkAndContinue();
        String firstCode = host.server.memberPairing.code;
        // In the background the QR does not time out; back in front it has a new code and five new minutes.
        act("wait 240", "background", "wait 300", "foreground", "wait 299");
        assertTrue(top() instanceof TytoLiveStreamQrCodeFragment);
        act("wait 1");
        assertStatusScreen(TytoLiveStreamQrStatusEnum.TIMEOUT_REACHED, R.string.tyto_status_main_text_timeout);

        // Continuing from the timeout screen opens a QR code for the same network, with a new
        // server code that the device receives on scanning.
        act("tap tyto_status_continue_button", "scan");
        assertEquals("HomeNet", host.device.ssid);
        assertEquals("secret1", host.device.password);
        assertNotEquals(firstCode, host.device.pairingCode);
        assertEquals(host.server.memberPairing.code, host.device.pairingCode);
    }
}
