/*
 * Shows a QR code that packs a hotspot name and password together with a server pairing code, then
 * checks whether pairing worked. On each resume it adds a headless responder fragment that asks
 * for a pairing code. The reply arrives in onPairingCodeRecieved, which starts a five-minute
 * timeout and draws the string built by generateQrCode. The continue button adds a second
 * responder for the pairing status. onPairingStatusReceived then stops the timeout, frees the
 * bitmap and pushes either the connected screen or a status screen. The hotspot name and password
 * must arrive in the arguments, under the keys the SSID screen writes.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.tyto.TytoLiveStreamQrStatusEnum;
import com.taldavo.android.member.fragment.TytoGetPairingCodeResponderFragment;
import com.taldavo.android.member.fragment.TytoGetPairingStatusResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.google.zxing.WriterException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements both responder listener interfaces, so the responders added here call straight back
 * into this fragment; it also handles clicks on its own two buttons.
 */
public class TytoLiveStreamQrCodeFragment extends TrackingFragment implements View.OnClickListener, TytoGetPairingCodeResponderFragment.PairingCodeListener, TytoGetPairingStatusResponderFragment.PairingStatusListener {
    public static String LOG_TAG = TytoLiveStreamQrCodeFragment.class.getName();

    /**
     * Tag to control fragment replacement
     */
    private static final String TYTO_PAIRING_TAG = "TytoGetPairingCodeResponderFragment";
    /**
     * Tag to control fragment replacement
     */
    private static final String TYTO_STATUS_TAG = "status";
    private ImageView qrCodeImage;
    private Button continueButton;
    /**
     * Holds only the pairing timeout; removePollingCallback clears it, and onPairingCodeRecieved
     * posts a new one.
     */
    private Handler pairingTimeOutHandler = new Handler();
    /**
     * Delay in milliseconds for postDelayed: 300000 / 1000 = 300 s, which is five minutes.
     */
    private int PAIRING_TIMEOUT_STATUS = 300000;
    private Button cancelPairingButton;
    private String ssid;
    private String password;
    private TytoLiveStreamSsidFragment.TytoSetupListener tytoSetupListener;
    private ProgressBar progressBar;
    private View progressBarView;
    /**
     * Current QR bitmap; it is null until the first code is drawn, and it is recycled whenever the
     * screen is left.
     */
    private Bitmap qrImageToSet;
    /**
     * Picks NETWORK_ERROR_PERMANENT over NETWORK_ERROR when the status request fails.
     */
    private boolean cameFromErrorScreen = false;

    /**
     * New instance of this Fragment
     *
     * @param listener reference to activity
     * @return new TytoLiveStreamQrCodeFragment instance
     */
    public static TytoLiveStreamQrCodeFragment newInstance(TytoLiveStreamSsidFragment.TytoSetupListener listener) {
        TytoLiveStreamQrCodeFragment fragment = new TytoLiveStreamQrCodeFragment();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * building QR Code displayable string from pairing string
     */
    private void buildQrCodeString(@NonNull String pairingString) {
        // ssid and password must already have been read from the arguments in onCreateView; the
        // time is taken fresh for each code.
        String qrString = generateQrCode(password, ssid, getUtcTime(), encodeBase(ssid), pairingString);
        showQRCode(qrString);
    }

    /**
     * Encoding string to bitmap QR Code
     *
     * @param qrString QR Code string
     * @return bitmap image
     * @throws WriterException error while encodig to bitmap
     */
    private Bitmap encodeAsBitmap(String qrString) throws WriterException {
        BitMatrix result;
        try {
            // Asks for a 650 by 650 QR matrix with no encoding hints.
            result = new MultiFormatWriter().encode(qrString, BarcodeFormat.QR_CODE, 650, 650, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            LogUtil.e(LOG_TAG, "Error encoding " + iae);
            // A null result reaches showQRCode, which then sets a null bitmap and so clears the
            // image.
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // One int per module in row-major order, so module (x, y) sits at index y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules draw black on white.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 650, 0, 0, w, h);

        return bitmap;
    }

    /**
     * Base64 encoding of the SSID name
     *
     * @param hotspot ssid name
     * @return Base64 encoded String
     */
    private String encodeBase(String hotspot) {
        // Base64.DEFAULT ends the output with a line break, so "home" becomes "aG9tZQ==" plus
        // '\n', which is nine characters.
        return Base64.encodeToString(hotspot.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Getting Pairing Code
     */
    private void getPairingCode() {
        // The responder has no view and is added by tag only; its reply comes back through
        // onPairingCodeRecieved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        TytoGetPairingCodeResponderFragment pairingCodeResponder = TytoGetPairingCodeResponderFragment.newInstance();
        pairingCodeResponder.setListener(this);
        ft.add(pairingCodeResponder, TYTO_PAIRING_TAG);
        ft.commit();
    }

    /**
     * Requesting pairing status
     */
    private void getPairingStatus() {
        // Any failure while building or committing the transaction is only logged.
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            TytoGetPairingStatusResponderFragment pairingStatusResponder = TytoGetPairingStatusResponderFragment.newInstance();
            pairingStatusResponder.setListener(this);
            ft.add(pairingStatusResponder, TYTO_PAIRING_TAG);
            ft.commit();
        } catch(Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Getting time in seconds
     * @return time
     */
    private String getUtcTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long milliSeconds = calendar.getTimeInMillis();
        // Epoch milliseconds do not depend on the Calendar's zone. Integer division truncates to
        // whole seconds, so the later round leaves the value unchanged (as a double: a float
        // would round it to a multiple of 128).
        long seconds = milliSeconds / 1000;
        long round = Math.round((double) seconds);
        return String.valueOf(round);
    }

    /**
     * Moving to Connected Fragment
     * after pairing
     */
    private void moveToConnectedFragment() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The connected screen is added over android.R.id.content rather than replacing it, so
        // this fragment stays underneath it on the back stack.
        ft.add(android.R.id.content, TytoLiveStreamConnectedFragment.getInstance(tytoSetupListener), TytoLiveStreamConnectedFragment.LOG_TAG);
        ft.addToBackStack(TytoLiveStreamConnectedFragment.LOG_TAG);
        ft.commit();
    }

    /**
     * Moving to error screen on required error
     */
    private void moveToErrorScreen(TytoLiveStreamQrStatusEnum state) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = TytoLiveStreamQRStatusFragment.newInstance(tytoSetupListener);
        Bundle args = new Bundle();
        // The status screen gets the reason under "status", plus the ssid and password under the
        // same keys this screen reads, so it has what it needs to retry setup.
        args.putSerializable(TYTO_STATUS_TAG, state);
        args.putString("ssid", ssid);
        args.putString(getString(R.string.tyto_password_tag), password);

        fragment.setArguments(args);
        ft.add(android.R.id.content, fragment, TytoLiveStreamQRStatusFragment.LOG_TAG);
        ft.addToBackStack(TytoLiveStreamQRStatusFragment.LOG_TAG);
        ft.commit();
    }

    /**
     * On timeout error being recieved
     */
    private void onTimeOutRecived() {
        moveToErrorScreen(TytoLiveStreamQrStatusEnum.TIMEOUT_REACHED);
    }

    /**
     * Cleaning callbacks after polling
     */
    private void removePollingCallback() {
        try {
            // A null token removes every pending callback and message, which here means the
            // pending timeout.
            pairingTimeOutHandler.removeCallbacksAndMessages(null);
            pairingTimeOutHandler.removeMessages(0);
        } catch(Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Showing close dialog
     */
    private void showClosePopupDialog() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.tyto_dialog_content), R.string.misc_close, R.string.matchmaker_search_goback_button, false);
        // The positive choice does nothing here. The negative one frees the bitmap and reports to
        // the activity with a null argument.
        CustomAlertDialogFragment.showDialog(this, "tyto_error_dialog_content", params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int which) {
            }

            @Override
            public void onNegativeClick(int which) {
                try {
                    // Clearing the view before recycling stops the ImageView from drawing a
                    // recycled bitmap. If no code was drawn, recycle on the null field throws, and
                    // the exception is only logged.
                    qrCodeImage.setImageDrawable(null);
                    qrImageToSet.recycle();
                } catch(Exception e) {
                    LogUtil.e(LOG_TAG, e.getMessage());
                }
                tytoSetupListener.onTytoDevicePaired(null);
            }
        });
    }

    /**
     * Showing error dialog
     * when error occured
     */
    private void showErrorDialog() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.tyto_error_dialog_content), R.string.misc_retry, R.string.matchmaker_search_goback_button, false);
        CustomAlertDialogFragment.showDialog(this, "tyto_error_dialog_content", params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int which) {
                // Retry asks for a fresh code; when it succeeds, onPairingCodeRecieved starts a
                // new timeout.
                getPairingCode();
            }

            @Override
            public void onNegativeClick(int which) {
                try {
                    qrCodeImage.setImageDrawable(null);
                    qrImageToSet.recycle();
                } catch(Exception e) {
                    LogUtil.e(LOG_TAG, e.getMessage());
                }
                tytoSetupListener.onTytoDevicePaired(null);
            }
        });
    }

    /**
     * Showing QR code
     * after qr code being feched
     */
    private void showQRCode(@NonNull String qrImageString) {
        try {
            // Replaces the reference to any earlier bitmap without recycling it.
            qrImageToSet = encodeAsBitmap(qrImageString);
            qrCodeImage.setImageBitmap(qrImageToSet);
        } catch(WriterException e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * building string
     */
    @VisibleForTesting (otherwise = VisibleForTesting.PROTECTED)
    public String generateQrCode(@NonNull String hotSpotPassword, @NonNull String hotSpotSSID, @NonNull String utcTime, @NonNull String encodedSSID, @NonNull String pairingString) {
        // Example: password "pw12", ssid "home", time "100", encoded "aG9tZQ==\n" and code "ABC"
        // give ":V4:4::0:,,,4,homepw12,100,8,aG9tZQ==\n,ABC,vExternal". With an empty password the
        // string starts ":V4:4,home,".
        StringBuilder sb = new StringBuilder(":V4:");
        if(!(hotSpotPassword.length() == 0))
            sb.append((hotSpotPassword.length()) + "::0:,,,");
        sb.append(hotSpotSSID.length() + ",");
        sb.append(hotSpotSSID + hotSpotPassword + ",");
        sb.append(utcTime + ",");
        // Subtracting one leaves the trailing line break from Base64.DEFAULT out of the count (9 -
        // 1 = 8), but the appended string below still contains it.
        sb.append((encodedSSID.length() - 1) + ",");
        sb.append(encodedSSID + ",");
        sb.append(pairingString + ",");
        sb.append("vExternal");
        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        // Only the cancel and continue buttons register this listener, so the else branch is the
        // continue button.
        if(view.getId() == R.id.tyto_cancel_pairing_button) {
            showClosePopupDialog();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBarView.setVisibility(View.VISIBLE);
            // The spinner stays visible until onPairingStatusReceived hides it.
            getPairingStatus();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tyto_qrcode_fragment, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        qrCodeImage = view.findViewById(R.id.tyto_qr_code_image);
        continueButton = view.findViewById(R.id.tyto_qr_continue_button);
        cancelPairingButton = view.findViewById(R.id.tyto_cancel_pairing_button);
        cancelPairingButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.awsdk_tyto_qr_spinner);
        progressBarView = view.findViewById(R.id.awsdk_tyto_qr_spinnerBg);
        continueButton.setOnClickListener(this);
        // Arguments must be set before the view is created; a missing "ssid" key leaves ssid null,
        // and building the QR string then throws on its length.
        Bundle args = getArguments();
        ssid = args.getString("ssid");
        password = args.getString(getString(R.string.tyto_password_tag));
        Toolbar toolbar = view.findViewById(R.id.tytoQrToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All steps share one try, so a null view or bitmap skips the remaining steps and the
        // exception is only logged. Removing the callbacks comes first, so the timeout cannot fire
        // after destroy.
        try {
            removePollingCallback();
            qrCodeImage.setImageDrawable(null);
            qrImageToSet.recycle();
        } catch(Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void onPairingCodeRecieved(String pairingCode, String errorMessage) {
        progressBar.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        if(pairingCode != null) {
            // The timeout starts only once a code exists, and replaces the timeout of an earlier
            // code. A failed request shows the retry dialog instead.
            removePollingCallback();
            // The timeout is posted before drawing, so it runs even if encoding the bitmap fails.
            pairingTimeOutHandler.postDelayed(this::onTimeOutRecived, PAIRING_TIMEOUT_STATUS);
            buildQrCodeString(pairingCode);
        } else {
            showErrorDialog();
        }

    }

    @Override
    public void onPairingStatusReceived(String pairingStatus, int errorCode, boolean online) {
        progressBar.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        // Any status reply ends polling and releases the QR bitmap, if a code was drawn, before
        // leaving, so this screen cannot later show the timeout screen.
        removePollingCallback();
        qrCodeImage.setImageDrawable(null);
        if(qrImageToSet != null) {
            qrImageToSet.recycle();
        }
        if(pairingStatus == null) {
            // The flag set by the SSID screen decides whether a failed status request is shown as
            // retryable or permanent.
            if(!cameFromErrorScreen) {
                moveToErrorScreen(TytoLiveStreamQrStatusEnum.NETWORK_ERROR);
            } else {
                moveToErrorScreen(TytoLiveStreamQrStatusEnum.NETWORK_ERROR_PERMANENT);
            }
        } else {
            // Any status other than "PAIRED", and "PAIRED" while the device is offline, both lead
            // to NOT_ONLINE.
            if("PAIRED".equals(pairingStatus)) {
                if(online) {
                    moveToConnectedFragment();
                } else {
                    moveToErrorScreen(TytoLiveStreamQrStatusEnum.NOT_ONLINE);
                }
            } else {
                moveToErrorScreen(TytoLiveStreamQrStatusEnum.NOT_ONLINE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests a new code and redraws the QR; onPause has already cancelled the
        // old timeout.
        getPairingCode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused screen must not open the timeout screen; the code onResume requests brings a
        // new timeout.
        removePollingCallback();
    }

    /**
     * The SSID screen sets this before adding the fragment; it is read only when a status reply
     * arrives.
     */
    public void setCameFromErrorScreen(boolean cameFromErrorScreen) {
        this.cameFromErrorScreen = cameFromErrorScreen;
    }

    /**
     * Setting setup listener for activity callback
     *
     * @param listener reference to activity
     */
    public void setListener(TytoLiveStreamSsidFragment.TytoSetupListener listener) {
        // Both dialogs and both pushed screens use this listener, so it must be set before any of
        // them runs.
        this.tytoSetupListener = listener;
    }
}
