/*
 * Collects a hotspot name and password and passes them to the QR code screen. Continue writes both
 * into the arguments under "ssid" and the password string-resource key, which
 * TytoLiveStreamQrCodeFragment reads in onCreateView. It also forwards the setup listener and the
 * cameFromErrorScreen flag. The reveal button toggles password masking, and the toolbar's back
 * arrow ends setup through the listener with a null argument.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;

public class TytoLiveStreamSsidFragment extends TrackingFragment implements View.OnClickListener{
    @VisibleForTesting (otherwise = VisibleForTesting.PROTECTED)
    public Button continueButton;
    @VisibleForTesting (otherwise = VisibleForTesting.PROTECTED)
    public EditText ssidEditText;
    private EditText passwordEditText;
    private Button revealPassword;
    private TytoSetupListener tytoSetupListener;
    private boolean cameFromErrorScreen = false;
    public static String LOG_TAG = TytoLiveStreamSsidFragment.class.getName();

    /**
     * New instance of this Fragment
     * @return new TytoLiveStreamSsidFragment instance
     */
    public static TytoLiveStreamSsidFragment getInstance() {
        return new TytoLiveStreamSsidFragment();
    }

    /**
     * Checking if SSID name is correct
     * @param ssid given ssid string
     * @return  boolean valued result
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public boolean isSSIDLegal(String ssid) {
        // The name is trimmed first, so "  " is illegal and " a " is legal; a null argument
        // throws.
        return !(ssid.trim().length() <= 0);
    }

    @Override
    public void onClick(View view) {
        // Text is copied as entered, so an empty field arrives in the arguments as an empty
        // string.
        if (view == continueButton) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            TytoLiveStreamQrCodeFragment qrCodeFragment = TytoLiveStreamQrCodeFragment.newInstance(tytoSetupListener);
            qrCodeFragment.setCameFromErrorScreen(cameFromErrorScreen);
            Bundle args = new Bundle();
            args.putString("ssid", String.valueOf(ssidEditText.getText()));
            args.putString(getString(R.string.tyto_password_tag), String.valueOf(passwordEditText.getText()));
            qrCodeFragment.setArguments(args);
            // The QR screen is added on top and pushed onto the back stack, so popping it returns
            // here with the fields still filled in.
            ft.add(android.R.id.content, qrCodeFragment, TytoLiveStreamQrCodeFragment.LOG_TAG);
            ft.addToBackStack(TytoLiveStreamQrCodeFragment.LOG_TAG);
            ft.commit();
        } else if (view == revealPassword) {
            // The button label holds the toggle state: it reads the hide text while the password
            // is visible.
            if(revealPassword.getText().equals(getString(R.string.login_hide))) {
                revealPassword.setText(getString(R.string.login_show));
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            } else {
                revealPassword.setText(getString(R.string.login_hide));
                // A null transformation method shows the password as plain text.
                passwordEditText.setTransformationMethod(null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tyto_ssid_layout, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Pan mode moves the window so the focused field stays visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        continueButton = view.findViewById(R.id.continue_button);
        ssidEditText = view.findViewById(R.id.ssid_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        revealPassword = view.findViewById(R.id.tyto_reveal_password);
        Toolbar toolbar = view.findViewById(R.id.tytoSsiddToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null, the same value the QR screen's dialogs pass when the user leaves
                // setup.
                tytoSetupListener.onTytoDevicePaired(null);
            }
        });
        continueButton.setOnClickListener(this);
        revealPassword.setOnClickListener(this);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    /**
     * Forwarded to the QR screen on continue, so it must be set before the button is pressed.
     */
    public void setCameFromErrorScreen(boolean cameFromErrorScreen) {
        this.cameFromErrorScreen = cameFromErrorScreen;
    }

    /**
     * Setting setup listener for activitiy callback
     * @param listener reference to activity
     */
    public void setListener(TytoSetupListener listener) {
        // Must be set before the toolbar or continue button is used; both read this field.
        this.tytoSetupListener = listener;
    }

    /**
     * The single callback into the hosting activity; every call in these files passes null.
     */
    public interface TytoSetupListener {
        void onTytoDevicePaired(String error);
    }
}
