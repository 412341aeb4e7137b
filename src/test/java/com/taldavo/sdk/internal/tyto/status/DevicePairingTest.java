/*
 * Drives the Tyto device pairing screens from the visit console with scripted user lines (tap,
 * type, scan, wait, background, server up or down). It checks which screen is on top, the pairing
 * status held by the activity's VisitViewModel, dialog messages, and what the server and device
 * recorded. Every check reads the live fragment manager or the latest Robolectric dialog, so each
 * assertion depends on the act lines before it. host.server is stopped after every test.
 */
package com.taldavo.sdk.internal.tyto.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;
import com.taldavo.stubs.HostRunner;
import com.taldavo.stubs.PlatformServer.Pairing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The in-visit Tyto device pairing, run from the visit console as a user runs it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePairingTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own host and no
     * screen state carries over.
     */
    private final HostRunner host = new HostRunner();

    private void start(String visit) throws Exception {
        host.start("console", visit);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Runs the lines in order, one host.act call each; a line that throws skips the rest.
     */
    private void act(String... lines) throws Exception {
        for (String line : lines) {
            host.act(line);
        }
    }

    /** From the status screen's Continue through the Wi-Fi screen to the QR screen. */
    private void toQr() throws Exception {
        // The network typed here is what the QR payload and the device must carry later, as the
        // ClinicNet and pw12345 checks show.
        act("tap tyto_init_continue_button", "type ssid_edit_text ClinicNet", "type password_edit_text pw12345", "tap continue_button");
    }

    private FragmentManager fragments() {
        return ((FragmentActivity) host.activity).getSupportFragmentManager();
    }

    /** The screen on top: the last screen fragment added. */
    private Fragment top() {
        // Walks from the newest fragment back, skipping fragments with no view and all dialog
        // fragments. With [status screen, Wi-Fi screen, dialog] it returns the Wi-Fi screen. It
        // returns null when no screen is open, so instanceof checks fail instead of throwing.
        List<Fragment> list = fragments().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getView() != null && !(list.get(i) instanceof DialogFragment)) {
                return list.get(i);
            }
        }
        return null;
    }

    private String pairingStatus() {
        // Built on the activity, so it gets the VisitViewModel instance the pairing screens share,
        // and reads the current status value without observing it.
        return new ViewModelProvider((FragmentActivity) host.activity).get(VisitViewModel.class).getPairingStatusLiveData().getValue();
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    /**
     * Identifies the error screen by the status string in its arguments, then checks the headline
     * shown for that status.
     */
    private void assertErrorScreen(String status, int headline) {
        assertTrue(top() instanceof DeviceErrorFragment);
        assertEquals(status, top().getArguments().getString(StatusKeys.statusKey));
        assertEquals(host.activity.getString(headline), text("tyto_status_main_headline"));
    }

    private void assertDialog(int message) {
        // Reads the message view of the most recent dialog, shown or not; before any dialog has
        // appeared this fails with a null pointer, not an assertion.
        assertEquals(host.activity.getString(message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** No pairing screen or dialog is left; the console is on screen. */
    private void assertConsole() {
        // No back stack, no fragments at all (not merely hidden), and the console's device button
        // visible again.
        assertEquals(0, fragments().getBackStackEntryCount());
        assertTrue(fragments().getFragments().isEmpty());
        assertTrue(host.find("console_device_button").isShown());
    }

    @Test
    public void newVisitOffersToConnectAndTheQrCarriesTheNetworkAndTheServersCode() throws Exception {
        start("{}");
        act("tap console_device_button");
        assertTrue(top() instanceof DeviceStatusFragment);
        // A visit with no earlier pairing opens in the ready-to-connect status.
        assertEquals("SHOW_READY_TO_CONNECT", pairingStatus());
        assertEquals(host.activity.getString(R.string.awsdk_tyto_intake_headline_message), text("tyto_paired_headline"));

        toQr();
        assertTrue(top() instanceof QrPairingFragment);
        act("scan");
        // A QR screen can register a new pairing on each showing; the newest one holds the code
        // the scanned QR carries.
        List<Pairing> pairings = host.server.visits.visit("visit-1").pairings;
        Pairing pairing = pairings.get(pairings.size() - 1);
        String payload = "{\"pairingCode\":\"" + pairing.code + "\",\"applicationServerUrl\":\"http://127.0.0.1:8089/\"}";
        // The whole scanned text is compared verbatim: it holds the typed SSID and password, the
        // device's UTC time, the JSON payload with the server's pairing code and URL, and a
        // trailing ",vExternal".
        assertEquals(":V4:7::0:,,,9,ClinicNetpw12345," + host.device.utcTime + ",12,Q2xpbmljTmV0\n," + payload + ",vExternal", host.device.text);
        // Scanning alone marks the pairing as paired on the server, before Continue is tapped.
        assertTrue(pairing.paired);

        // The exit-confirm dialog's Go back pops back to the Wi-Fi screen.
        act("tap tyto_cancel_pairing_button");
        assertDialog(R.string.awsdk_tyto_dialog_content);
        // negative is the dialog's Go back; positive ends the whole flow instead, as the close
        // test shows.
        act("tap negative");
        assertTrue(top() instanceof WifiCredentialsFragment);
    }

    @Test
    public void pairedDeviceOpensTheSummaryAndTheStatusScreenShowsItPairedOnlineOrOffline() throws Exception {
        start("{}");
        act("tap console_device_button");
        toQr();
        act("scan", "tap tyto_qr_continue_button");
        assertTrue(top() instanceof DeviceSummaryFragment);

        // Pair again leaves only the Wi-Fi screen.
        act("tap tyto_paired_pairAgain_button");
        assertTrue(top() instanceof WifiCredentialsFragment);
        // One entry left means the Wi-Fi screen is the only screen on the back stack.
        assertEquals(1, fragments().getBackStackEntryCount());
        assertNull(fragments().findFragmentByTag(DeviceSummaryFragment.TAG));

        act("tap ssidVisitCloseButton", "tap console_device_button");
        // Reopened after a successful pairing with the device online, the status is
        // SHOW_MAIN_IMAGE: Continue is hidden and the pair-different-device layout shows.
        assertEquals("SHOW_MAIN_IMAGE", pairingStatus());
        assertEquals(host.activity.getString(R.string.awsdk_tyto_live_stream_paired_headline), text("tyto_paired_headline"));
        assertTrue(host.find("pair_different_device_layout").isShown());
        assertFalse(fragments().findFragmentByTag(DeviceStatusFragment.TAG).requireView().findViewById(R.id.tyto_init_continue_button).isShown());

        // Marking the device offline on the server switches the next opening to SHOW_ALL, with the
        // same paired headline.
        act("tap initCloseButton", "post visits/visit-1/device/offline", "tap console_device_button");
        assertEquals("SHOW_ALL", pairingStatus());
        assertEquals(host.activity.getString(R.string.awsdk_tyto_live_stream_paired_headline), text("tyto_paired_headline"));
    }

    @Test
    public void withoutPairingTheErrorScreenLeadsToAPermanentWifiRetry() throws Exception {
        start("{}");
        act("tap console_device_button");
        toQr();
        // Continue without a scan means the device never paired, giving PAIRING_FAILED.
        act("tap tyto_qr_continue_button");
        assertErrorScreen("PAIRING_FAILED", R.string.awsdk_tyto_status_main_text_general_error);

        act("tap tyto_status_continue_button");
        assertTrue(top() instanceof WifiCredentialsFragment);
        assertNull(fragments().findFragmentByTag(DeviceErrorFragment.errorFragmentTag));
        act("type ssid_edit_text ClinicNet", "type password_edit_text pw12345", "tap continue_button");
        // This network failure follows a retry from the error screen and is reported as permanent,
        // with no Continue. The first network failure in the next test is NETWORK_ERROR with
        // Continue shown.
        act("server down", "tap tyto_qr_continue_button");
        assertErrorScreen("NETWORK_ERROR_PERMANENT", R.string.awsdk_tyto_status_persistance_headline_text);
        assertFalse(top().requireView().findViewById(R.id.tyto_status_continue_button).isShown());
    }

    @Test
    public void serverDownGivesTheStatusRetryDialogTheNetworkErrorScreenAndTheQrErrorDialog() throws Exception {
        start("{}");
        // With the server down when the status screen opens, a retry dialog appears; positive
        // retries once the server is back up.
        act("server down", "tap console_device_button");
        assertDialog(R.string.awsdk_tyto_network_error_headline);
        act("server up", "tap positive");
        assertEquals("SHOW_READY_TO_CONNECT", pairingStatus());

        toQr();
        act("server down", "tap tyto_qr_continue_button");
        assertErrorScreen("NETWORK_ERROR", R.string.awsdk_tyto_status_main_text_general_error);
        assertTrue(host.find("tyto_status_continue_button").isShown());

        // The QR screen's device error dialog: Go back pops to the Wi-Fi screen.
        act("tap tyto_status_continue_button", "tap continue_button");
        // Leaving the error screen for Wi-Fi and pressing Continue again with the server still
        // down raises a dialog on the QR screen this time, not the error screen.
        assertDialog(R.string.awsdk_tyto_dialog_error_content);
        act("tap negative");
        assertTrue(top() instanceof WifiCredentialsFragment);

        // The handled failure is not shown again on the next QR screen; a new failure is.
        act("server up", "tap continue_button");
        assertTrue(top() instanceof QrPairingFragment);
        // With the server back up, the QR image is drawn and the dialog for the already handled
        // failure stays closed.
        assertNotNull(((ImageView) host.find("tyto_qr_code_image")).getDrawable());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new failure after tytoQrToolbar and continue_button shows the dialog again.
        act("tap tytoQrToolbar", "server down", "tap continue_button");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertDialog(R.string.awsdk_tyto_dialog_error_content);
    }

    @Test
    public void visitWithoutDeviceIdsGivesTheQrErrorDialogWhoseCloseEndsTheFlow() throws Exception {
        start("{\"withoutDeviceIds\":true}");
        act("tap console_device_button");
        toQr();
        // The pairing is still created on the server; the failure for the missing device ids comes
        // afterwards and leaves the QR image empty.
        assertFalse(host.server.visits.visit("visit-1").pairings.isEmpty());
        assertDialog(R.string.awsdk_tyto_dialog_error_content);
        assertNull(((ImageView) host.find("tyto_qr_code_image")).getDrawable());
        // positive here closes the whole flow instead of returning to the Wi-Fi screen.
        act("tap positive");
        assertConsole();
    }

    @Test
    public void fiveMinutesOnTheQrOpenTheTimeoutScreenWhoseContinueGivesANewQr() throws Exception {
        start("{}");
        act("tap console_device_button");
        toQr();
        // A refused request leaves the network alone. In the background the QR does not time out;
        // back in front it has a new code and five new minutes.
        new ViewModelProvider((FragmentActivity) host.activity).get(VisitViewModel.class).sendCommand(VisitViewModel.CONFIRM_EXTENSION_COMMAND);
        // Waits are in seconds. 240 pass in front and 100 in the background, which do not count.
        // Back in front the clock restarts, so 299 more still show the QR and the 300th second
        // (five minutes) opens the timeout screen.
        act("wait 240", "background", "wait 100", "foreground", "wait 299");
        assertTrue(top() instanceof QrPairingFragment);
        act("wait 1");
        assertErrorScreen("TIMEOUT_REACHED", R.string.awsdk_tyto_status_main_text_timeout);

        // Read before Continue so the new QR's code can be compared with it.
        String firstCode = host.server.visits.visit("visit-1").pairings.get(0).code;
        act("tap tyto_status_continue_button", "scan");
        assertTrue(top() instanceof QrPairingFragment);
        assertEquals("ClinicNet", host.device.ssid);
        assertEquals("pw12345", host.device.password);
        assertNotEquals(firstCode, host.device.pairingCode);
    }

    @Test
    public void everyCloseOfThePairingScreensReturnsToTheConsole() throws Exception {
        start("{}");
        // Each block opens the flow and closes a different place in it: status screen, Wi-Fi
        // screen, QR screen, cancel dialog, error screen, summary, then the status screen's
        // network dialog.
        act("tap console_device_button", "tap initCloseButton");
        assertConsole();
        act("tap console_device_button", "tap tyto_init_continue_button", "tap ssidVisitCloseButton");
        assertConsole();
        act("tap console_device_button");
        toQr();
        act("tap qrCloseButton");
        assertConsole();
        act("tap console_device_button");
        toQr();
        act("tap tyto_cancel_pairing_button", "tap positive");
        assertConsole();
        act("tap console_device_button");
        toQr();
        act("tap tyto_qr_continue_button", "tap qrStatusCloseButton");
        assertConsole();
        act("tap console_device_button");
        toQr();
        act("scan", "tap tyto_qr_continue_button", "tap connectedCloseButton");
        assertConsole();
        // The status screen's network error dialog: Cancel.
        act("server down", "tap console_device_button", "tap negative");
        assertConsole();
        // A handled failure is not shown again when the status screen opens once more.
        act("server up", "tap console_device_button");
        // Every dialog Robolectric has recorded is checked, not just the latest, so an old dialog
        // shown again would fail.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
