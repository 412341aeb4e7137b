/*
 * Shows one of four device setup failure screens and routes the user onward. The screen is chosen
 * from the error type in its arguments. onCreateView binds the views, gets the activity-scoped
 * VisitViewModel and reads the type. It then calls the matching show method, and each show method
 * sets texts and hides buttons. The continue button calls openNextScreen, which stacks either a
 * fresh QR pairing screen or a Wi-Fi credentials screen. Portrait is locked while the view exists,
 * and onDestroy restores full-sensor rotation.
 */
package com.taldavo.sdk.internal.tyto.status;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.util.AppLogger;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

public class DeviceErrorFragment extends Fragment implements View.OnClickListener {
  public final static String errorFragmentTag = DeviceErrorFragment.class.getName();


  /**
   * Used when no arguments are set. If arguments exist but lack the status key, getString returns
   * null, and the final else branch still shows the pairing failure screen.
   */
  private String errorType = "PAIRING_FAILED";

  private TextView mainHeadline, secondaryHeadline;

  private ImageView imageView;

  private Button continueButton;

  private Button skipButton;

  private VisitViewModel viewModel = null;


  public DeviceErrorFragment() {
    // Required empty public constructor
  }

  /**
   * Each branch adds its screen on top of this one instead of replacing it, so back returns here.
   */
  private void openNextScreen () {

    // A timeout goes straight to a new QR screen. Every other error type goes through the Wi-Fi
    // credentials screen first.
    if ("TIMEOUT_REACHED".equals(errorType)) {
      viewModel.setInviteEnabledLiveData(true);
      FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

      transaction.add(android.R.id.content, QrPairingFragment.newInstance(), QrPairingFragment.qrPairingTag);

      transaction.addToBackStack(null);

      transaction.commit();


    } else {

      viewModel.setInviteEnabledLiveData(true);

      FragmentManager fragmentManager = getParentFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      WifiCredentialsFragment wifiCredentialsFragment = WifiCredentialsFragment.newInstance();
      // WifiCredentialsFragment hands this flag to the next QrPairingFragment, which then reports
      // a missing pairing as NETWORK_ERROR_PERMANENT. Example: NETWORK_ERROR, then continue, then
      // credentials submitted, then pairing not found again; the user lands on the permanent
      // screen, which has no continue button.
      wifiCredentialsFragment.setPermanentError(true);
      // The bundle stays empty; the flag travels through the setter, not the arguments.
      Bundle args = new Bundle();
      wifiCredentialsFragment.setArguments(args);


      transaction.add(android.R.id.content, wifiCredentialsFragment, WifiCredentialsFragment.wifiCredentialsTag);

      transaction.addToBackStack(null);

      transaction.commit();


    }

  }


  /**
   * Keeps the layout's continue label, so continue leads to the Wi-Fi credentials screen.
   */
  private void showNetworkError () {
    imageView.setImageResource(R.drawable.device_failed);
    mainHeadline.setText(getString(R.string.awsdk_tyto_status_main_text_general_error));
    secondaryHeadline.setText(getString(R.string.awsdk_tyto_status_visit_connection_failed));
    skipButton.setVisibility(View.GONE);
  }

  /**
   * Hides both buttons and leaves only the toolbar close button, so this screen ends the retry
   * loop.
   */
  private void showPermanentNetworkError () {
    imageView.setImageResource(R.drawable.device_failed);
    mainHeadline.setText(getString(R.string.awsdk_tyto_status_persistance_headline_text));
    secondaryHeadline.setText(getString(R.string.awsdk_tyto_persistance_network_reply));
    skipButton.setVisibility(View.GONE);
    continueButton.setVisibility(View.GONE);
  }

  /**
   * Also the fallback for unknown or missing error types. The support link is a ClickableSpan over
   * characters 172 to 189 of the localized text.
   */
  private void showPairingFailed () {
    mainHeadline.setText(R.string.awsdk_tyto_status_main_text_general_error);
    String statusText = getString(R.string.awsdk_tyto_status_secondary_text_general_error);
    SpannableString hyperlinkString = new SpannableString(statusText);
    ClickableSpan span = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View widget) {
        // Opens the support URL from resources in whatever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.awsdk_tyto_live_stream_support_url)));
        startActivity(browserIntent);
      }

      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // Context.getColor(int) exists from API 23; older versions fall back to plain blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          int color = getActivity().getColor(R.color.awsdk_color_clear_blue);
          ds.setColor(color);
        } else {
          ds.setColor(Color.BLUE);
        }
        ds.setUnderlineText(false);
      }
    };
    try {
      // If the localized text is shorter than 189 characters, setSpan throws. The exception is
      // logged, and the text is shown without a link.
      hyperlinkString.setSpan(span, 172, 189, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }catch (Exception e) {
      AppLogger.logException("VISIT", errorFragmentTag, "hyperlinkString skipped", new Throwable(e.getMessage()));
    }
    secondaryHeadline.setText(hyperlinkString);
    // Without LinkMovementMethod, the TextView does not deliver taps to the ClickableSpan.
    secondaryHeadline.setMovementMethod(LinkMovementMethod.getInstance());
    continueButton.setText(getString(R.string.awsdk_tyto_status_main_button_general_error));
    skipButton.setVisibility(View.GONE);
  }

  private void showTimeout () {
    mainHeadline.setText(R.string.awsdk_tyto_status_main_text_timeout);
    secondaryHeadline.setText(R.string.awsdk_tyto_status_secondary_text_timeout);
    continueButton.setText(R.string.awsdk_tyto_status_main_button_timeout);
    skipButton.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    // Skip opens no screen; it only sets the invite-enabled flag in the view model.
    int id = v.getId();
    if (id == R.id.tyto_status_continue_button) {
      openNextScreen();
    } else if (id == R.id.tyto_status_skip_button) {
      viewModel.setInviteEnabledLiveData(true);
    }

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View errorScreen = inflater.inflate(R.layout.awsdk_device_error_layout, container, false);


    // QrPairingFragment.showResultScreen puts the error type under StatusKeys.statusKey.
    Bundle bundle = getArguments();
    if (bundle != null) {
      errorType = bundle.getString(StatusKeys.statusKey);
    }

    imageView = errorScreen.findViewById(R.id.tyto_status_main_image);

    mainHeadline = errorScreen.findViewById(R.id.tyto_status_main_headline);
    secondaryHeadline = errorScreen.findViewById(R.id.tyto_status_secondary_headline);
    continueButton = errorScreen.findViewById(R.id.tyto_status_continue_button);
    skipButton = errorScreen.findViewById(R.id.tyto_status_skip_button);
    Toolbar toolbar = errorScreen.findViewById(R.id.tytoQrStatusToolbar);
    Button exitButton = errorScreen.findViewById(R.id.qrStatusCloseButton);
    // Scoped to the activity, so this screen shares one VisitViewModel with the QR and Wi-Fi
    // screens.
    viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);

    continueButton.setOnClickListener(this);
    skipButton.setOnClickListener(this);

    skipButton.setVisibility(View.INVISIBLE);
    toolbar.setTitle(R.string.awsdk_tyto_setup_title);

    exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        viewModel.setInviteEnabledLiveData(true);
      }
    });

    // Each comparison puts the constant first, so a null errorType reaches the final else without
    // throwing.
    if ("NETWORK_ERROR".equals(errorType)) {
      showNetworkError();
    } else if ("TIMEOUT_REACHED".equals(errorType)) {
      showTimeout();
    } else if ("PAIRING_FAILED".equals(errorType)) {
      showPairingFailed();

    } else if ("NETWORK_ERROR_PERMANENT".equals(errorType)) {
      showPermanentNetworkError();
    } else {
      showPairingFailed();
    }

    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return errorScreen;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
  }

  public static DeviceErrorFragment newInstance() {
    return new DeviceErrorFragment();
  }
}
