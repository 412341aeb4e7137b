/*
 * Shows the outcome of a failed or stalled device setup and routes the user onward. onCreateView
 * reads a status enum, SSID and password from the arguments and picks one of four layouts of the
 * same texts, image and two buttons. onClick then uses that same status to choose the next step:
 * re-show the QR code with the saved network details, return to SSID entry flagged as coming from
 * an error, or end setup through the listener with null. onPairingStatusReceived is a separate
 * path: a pairing status callback hides the spinner and moves to the connected screen only on an
 * online PAIRED result.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.tyto.TytoLiveStreamQrStatusEnum;
import com.taldavo.android.member.fragment.TytoGetPairingStatusResponderFragment;
import com.taldavo.android.member.util.LogUtil;

public class TytoLiveStreamQRStatusFragment extends TrackingFragment implements View.OnClickListener, TytoGetPairingStatusResponderFragment.PairingStatusListener {

    public static String LOG_TAG = TytoLiveStreamQRStatusFragment.class.getName();

    /**
     * Argument key for the status enum. It is read with Bundle.get and cast, so the caller must
     * store a TytoLiveStreamQrStatusEnum under it.
     */
    private static final String STATUS_FLAG = "status";
    private TytoLiveStreamSsidFragment.TytoSetupListener tytoSetupListener;
    /**
     * Stays NOT_ONLINE if reading the arguments fails. No switch case matches that value, so the
     * default pairing-failed layout is shown.
     */
    private TytoLiveStreamQrStatusEnum status = TytoLiveStreamQrStatusEnum.NOT_ONLINE;
    private TextView secondaryText;
    private Button continueButton;
    private Button skipButton;
    private TextView mainText;
    private ImageView mainImage;
    private ProgressBar progressBar;
    private View progressBarView;
    /**
     * Kept only so the timeout path can hand it back to the QR code fragment under the same keys
     * it was read with.
     */
    private String ssid;
    private String password;

    // Only used in getting pairing status response
    private void moveToConnectedFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        TytoLiveStreamConnectedFragment tytoLiveStreamConnectedFragment = TytoLiveStreamConnectedFragment.getInstance(tytoSetupListener);
        ft.add(android.R.id.content, tytoLiveStreamConnectedFragment, TytoLiveStreamConnectedFragment.LOG_TAG);
        ft.addToBackStack(TytoLiveStreamConnectedFragment.LOG_TAG);
        ft.commit();
    }

    /**
     * Like the other setup screens, the listener is passed in directly. The caller still has to
     * set the status, ssid and password arguments separately.
     */
    public static TytoLiveStreamQRStatusFragment newInstance(TytoLiveStreamSsidFragment.TytoSetupListener listener) {
        TytoLiveStreamQRStatusFragment fragment = new TytoLiveStreamQRStatusFragment();
        fragment.setListener(listener);
        return fragment;
    }


    /**
     * Changes only the texts and the image and leaves button visibility as inflated, so both
     * buttons keep their layout defaults.
     */
    private void showConnectionFailed() {
        mainText.setText(getString(R.string.tyto_status_main_text_connection));
        secondaryText.setText(getString(R.string.tyto_status_network_error_text));
        continueButton.setText(getString(R.string.tyto_status_main_button_general_error));
        skipButton.setText(getString(R.string.tyto_status_connection_button));
        mainImage.setImageDrawable(getActivity().getDrawable(R.drawable.device_failed));

    }

    /**
     * The permanent variant leaves the skip button as the only way out by hiding the continue
     * button.
     */
    private void showConnectionFailedPersistent() {
        mainImage.setImageDrawable(getActivity().getDrawable(R.drawable.device_failed));
        mainText.setText(getString(R.string.tyto_status_main_text_connection));
        secondaryText.setText(getString(R.string.tyto_status_secondary_text_connection));
        skipButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
    }

    /**
     * Turns part of the secondary text into a link that opens the support URL in whatever app
     * handles ACTION_VIEW for it.
     */
    private void showPairingFailed() {

        mainText.setText(getString(R.string.tyto_status_main_text_general_error));
        String hyperlinkText = getString(R.string.tyto_status_secondary_text_general_error);

        SpannableString secondaryTextSpannable = new SpannableString(hyperlinkText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tyto_live_stream_support_url)));
                startActivity(myIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Context.getColor exists only from API 23, so older devices fall back to plain
                // blue. The link is drawn without an underline either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ds.setColor(getContext().getColor(R.color.tyto_hyperlink_color));
                } else {
                    ds.setColor(Color.BLUE);
                }
                ds.setUnderlineText(false);
            }
        };
        // The span covers fixed character offsets 172 to 189. The string resource must therefore
        // be at least 189 characters long in every locale, or setSpan throws.
        secondaryTextSpannable.setSpan(clickableSpan, 172, 189, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondaryText.setText(secondaryTextSpannable);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        secondaryText.setMovementMethod(LinkMovementMethod.getInstance());

        continueButton.setText(getString(R.string.tyto_status_main_button_general_error));
        skipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Timeout hides skip, so continue, which re-shows the QR code, is the only button.
     */
    private void showTimeoutReached() {
        mainText.setText(getString(R.string.tyto_status_main_text_timeout));
        secondaryText.setText(getString(R.string.tyto_status_secondary_text_timeout));
        continueButton.setText(getString(R.string.tyto_status_main_button_timeout));
        skipButton.setVisibility(View.GONE);

    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tyto_status_continue_button) {
            // The branch is chosen from the status read in onCreateView, not from which layout is
            // visible. For example, NETWORK_ERROR_PERMANENT hides continue, and PAIRING_FAILED or
            // NOT_ONLINE would fall into the final else.
            if (status.equals(TytoLiveStreamQrStatusEnum.TIMEOUT_REACHED)) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment qrCodeFragment = TytoLiveStreamQrCodeFragment.newInstance(tytoSetupListener);
                Bundle bundle = new Bundle();
                // Uses the same "ssid" key and password resource key that onCreateView reads, so
                // the QR code fragment receives the details unchanged.
                bundle.putString("ssid", ssid);
                bundle.putString(getString(R.string.tyto_password_tag), password);
                qrCodeFragment.setArguments(bundle);
                ft.add(android.R.id.content, qrCodeFragment, TytoLiveStreamQrCodeFragment.LOG_TAG);
                ft.addToBackStack(TytoLiveStreamQrCodeFragment.LOG_TAG);
                ft.commit();
            } else if (status.equals(TytoLiveStreamQrStatusEnum.NETWORK_ERROR)) {
              // On a network error the continue button ends setup through the listener with null,
              // the same as skip.
              tytoSetupListener.onTytoDevicePaired(null);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                TytoLiveStreamSsidFragment tytoLiveStreamSsidFragment = TytoLiveStreamSsidFragment.getInstance();
                tytoLiveStreamSsidFragment.setListener(tytoSetupListener);
                // Every other status goes back to SSID entry with the error flag set.
                tytoLiveStreamSsidFragment.setCameFromErrorScreen(true);
                ft.add(android.R.id.content, tytoLiveStreamSsidFragment, TytoLiveStreamSsidFragment.LOG_TAG);
                ft.addToBackStack(TytoLiveStreamSsidFragment.LOG_TAG);
                ft.commit();
            }
        } else if (viewId == R.id.tyto_status_skip_button) {
            tytoSetupListener.onTytoDevicePaired(null);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tyto_qr_status_fragment, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // If there are no arguments, the resulting exception is only logged, and status, ssid and
        // password keep their defaults.
        try {
            Bundle bundle = getArguments();
            status = (TytoLiveStreamQrStatusEnum) bundle.get(STATUS_FLAG);
            ssid = bundle.getString("ssid");
            password = bundle.getString(getString(R.string.tyto_password_tag));
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }
        mainImage = view.findViewById(R.id.tyto_status_main_image);
        mainText = view.findViewById(R.id.tyto_status_main_headline);
        secondaryText = view.findViewById(R.id.tyto_status_secondary_headline);
        continueButton = view.findViewById(R.id.tyto_status_continue_button);
        skipButton = view.findViewById(R.id.tyto_status_skip_button);
        progressBar = view.findViewById(R.id.awsdk_tyto_qr_spinner);
        progressBarView = view.findViewById(R.id.awsdk_tyto_qr_spinnerBg);
        // The toolbar's back arrow pops the activity's back stack, which removes the top added
        // fragment and shows the screen beneath it.
        Toolbar toolbar = view.findViewById(R.id.tytoQrStatusToolbar);

        continueButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The spinner starts hidden and is only touched again by onPairingStatusReceived.
        progressBar.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);

        switch (status) {
            case NETWORK_ERROR:
                showConnectionFailed();
                break;
            case TIMEOUT_REACHED:
                showTimeoutReached();
                break;
            case PAIRING_FAILED:
                showPairingFailed();
                break;
            case NETWORK_ERROR_PERMANENT:
                showConnectionFailedPersistent();
                break;
            // Statuses without their own case, NOT_ONLINE among them, share the pairing-failed
            // layout.
            default:
                showPairingFailed();
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    /**
     * Called with a status string. Only "PAIRED" together with online set to true changes screens.
     * A null status is logged, and any other value leaves the current screen as it is.
     */
    @Override
    public void onPairingStatusReceived(String pairingStatus, int errorCode, boolean online) {
        progressBar.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        if (pairingStatus == null) {
            LogUtil.e(LOG_TAG, "Pairing Status Failed");
        } else {
            // Comparing with the literal first means the check is exact and case-sensitive, so
            // "paired" would not match.
            if (pairingStatus.equals("PAIRED") && online) {
                moveToConnectedFragment();
            }
        }
    }

    public void setListener(TytoLiveStreamSsidFragment.TytoSetupListener listener) {
        this.tytoSetupListener = listener;
    }
}
