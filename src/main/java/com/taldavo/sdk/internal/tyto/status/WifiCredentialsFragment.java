/*
 * Collects a Wi-Fi network name and password for the device, then stacks a QR pairing screen.
 * Continue hands both values to the activity-scoped VisitViewModel and adds a QrPairingFragment
 * that carries this screen's permanentError flag. The reveal button toggles password masking. On
 * each start it removes leftover summary and error screens by tag, and it locks portrait until
 * onDestroy restores full-sensor rotation.
 */
package com.taldavo.sdk.internal.tyto.status;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.util.AppLogger;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

public class WifiCredentialsFragment extends Fragment implements View.OnClickListener {

  public final static String wifiCredentialsTag = WifiCredentialsFragment.class.getName();

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public EditText ssidEditText;
  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public Button continueButton;
  private Button revealPasswordButton;
  private EditText passwordEditText;
  /**
   * DeviceErrorFragment sets this to true when it opens this screen after a failure. The value is
   * passed on unchanged to the next QR screen.
   */
  private boolean permanentError = false;

  private VisitViewModel viewModel = null;

  public WifiCredentialsFragment() {
    // Required empty public constructor
  }

  /**
   * The fields are read as they are; empty text goes through as empty strings, with no check.
   */
  private void submitCredentials () {

    String password = String.valueOf(passwordEditText.getText());
    String ssid = String.valueOf(ssidEditText.getText());

    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

    QrPairingFragment qrFragment = QrPairingFragment.newInstance();
    // Copies the flag, so a failed pairing on the next screen is reported as permanent when this
    // screen was reached from an error.
    qrFragment.setPermanentError(permanentError);

    // Stored before the commit, so the credentials are set before the QR screen's onStart calls
    // requestQrCode.
    viewModel.setNetworkCredentials(password, ssid);

    transaction.add(android.R.id.content, qrFragment, QrPairingFragment.qrPairingTag);
    transaction.addToBackStack(null);
    transaction.commit();

  }


  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.continue_button) {
      submitCredentials();
    } else if (id == R.id.tyto_reveal_password) {
      // The label tracks the state: a hide label means the password is currently visible. Example:
      // with the label on hide, a tap masks the text and changes the label to show; another tap
      // removes the mask and the label reads hide.
      if (revealPasswordButton.getText().equals(getString(R.string.awsdk_tyto_hide_tag))){
        revealPasswordButton.setText(getString(R.string.awsdk_tyto_show_tag));
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
      } else {
        revealPasswordButton.setText(getString(R.string.awsdk_tyto_hide_tag));
        // A null transformation method shows the plain characters.
        passwordEditText.setTransformationMethod(null);
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View wifiScreen = inflater.inflate(R.layout.awsdk_device_network_layout, container, false);
     continueButton = wifiScreen.findViewById(R.id.continue_button);
    ssidEditText = wifiScreen.findViewById(R.id.ssid_edit_text);
    passwordEditText = wifiScreen.findViewById(R.id.password_edit_text);
    revealPasswordButton = wifiScreen.findViewById(R.id.tyto_reveal_password);
    Toolbar toolbar = wifiScreen.findViewById(R.id.tytoSsidVisitToolbar);

    Button exitButton = wifiScreen.findViewById(R.id.ssidVisitCloseButton);

    viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);


    revealPasswordButton.setOnClickListener(this);
    toolbar.setTitle(R.string.awsdk_tyto_setup_title);

    toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
    // Back removes only this fragment through the activity's manager; no back stack entry is
    // popped.
    toolbar.setNavigationOnClickListener(v -> {
      closeFragment(v);
    });

    exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        viewModel.setInviteEnabledLiveData(true);
      }
    });

    continueButton.setOnClickListener(this);
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return wifiScreen;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so summary and error screens left on the back stack are removed
    // whenever this screen becomes visible again.
    removeStaleFragments();
  }

  /**
   * commitNow applies each removal at once, and it throws IllegalStateException when called after
   * state is saved. Each removal has its own try, so a failure is logged and the other removal is
   * still tried.
   */
  private void removeStaleFragments() {
    FragmentManager fragmentManager = getParentFragmentManager();
    Fragment deviceSummaryFragment = fragmentManager.findFragmentByTag(DeviceSummaryFragment.TAG);
    Fragment deviceErrorFragment = fragmentManager.findFragmentByTag(DeviceErrorFragment.errorFragmentTag);
    if (deviceErrorFragment != null){
      try {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(deviceErrorFragment);
        transaction.commitNow();
      }catch(Exception e){
        AppLogger.logError("deviceLogs","an Error has accord removing Device fragment" + e.toString());
      }

    }

    if (deviceSummaryFragment != null){
      try {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(deviceSummaryFragment);
        transaction.commitNow();
      }catch(Exception e){
        AppLogger.logError("deviceLogs","an Error has accord removing Device fragment" + e.toString());
      }
    }
  }
  private void closeFragment(View v) {
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(this)
        .commit();
  }

  public void setPermanentError(boolean permanentError){
    this.permanentError = permanentError;
  }

  public static WifiCredentialsFragment newInstance() {
    return new WifiCredentialsFragment();
  }
}
