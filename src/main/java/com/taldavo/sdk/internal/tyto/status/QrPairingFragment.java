/*
 * Runs the QR pairing step of device setup. It shows a QR code from the activity-scoped
 * VisitViewModel, waits for the user to act, then opens a summary screen, an error screen or a
 * confirmation dialog. LiveData observers bound to the view lifecycle drive the screen, and
 * userActionPending makes pairing results act only after a continue or cancel press. A five-minute
 * timeout posted on a Handler opens the timeout error screen. onStop cancels that timeout and
 * onStart posts it again, and dialog answers return through onActivityResult under request codes 1
 * and 2.
 */
package com.taldavo.sdk.internal.tyto.status;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.entity.device.DevicePairingStatus;
import com.taldavo.sdk.internal.util.AppLogger;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

public class QrPairingFragment extends Fragment implements View.OnClickListener {
  public final static String qrPairingTag = QrPairingFragment.class.getName();


  private ImageView qrCodeImage;

  private ProgressBar spinner;

  private View spinnerBackground;

  /**
   * Set by the screen that stacks this one. When true, a missing pairing is reported as
   * NETWORK_ERROR_PERMANENT instead of NETWORK_ERROR.
   */
  private boolean permanentError = false;

  /**
   * True from a continue or cancel press until a result screen, finishPairing or returnToPrevious
   * clears it. While it is false, pairing status and not-found updates are ignored, so a value
   * delivered to a newly attached observer opens no screen.
   */
  private boolean userActionPending = false;


  private Handler handler = new Handler();

  private int timeoutMillis = 300000; /* Millisecond value for a 5 minutes */

  /**
   * Set when onStop cancelled a running timeout, so that onStart starts it again.
   */
  private boolean timeoutStopped = false;

  private VisitViewModel viewModel = null;


  /**
   * The Boolean is not read. Any emission while an action is pending opens a network error screen,
   * which is permanent or not according to permanentError.
   */
  private void onPairingNotFound(Boolean notFound)
  {
    if (userActionPending)
    {
      if (!permanentError)
      {
        showResultScreen("NETWORK_ERROR");
      } else
      {
        showResultScreen("NETWORK_ERROR_PERMANENT");
      }
     }
  }

  public QrPairingFragment (){

  }

  public static QrPairingFragment newInstance(){
    return new QrPairingFragment();
  }

  /**
   * Observers use the view lifecycle owner, so they are removed when the view is destroyed and
   * added again by the next onCreateView.
   */
  private void observeViewModel(){
    viewModel.getQrSuccessLiveData().observe(getViewLifecycleOwner(), this::onQrSuccessChanged);
    viewModel.getPairingNotFoundLiveData().observe(getViewLifecycleOwner(), this::onPairingNotFound);
    viewModel.getMainImageLiveData().observe(getViewLifecycleOwner(), this::showQrCode);
     viewModel.getDevicePairingLiveData().observe(getViewLifecycleOwner(), this::onPairingStatusChanged);
  }

  /**
   * The go-back answer of either dialog pops the transaction that stacked this screen. The try
   * keeps a failure in the view model call or the image clearing from blocking the pop.
   */
  private void returnToPrevious (){
    userActionPending = false;
    try {
      viewModel.clearCameraPaused();
      qrCodeImage.setImageDrawable(null);
    }catch(Exception e){
      e.printStackTrace();
    }
    getParentFragmentManager().popBackStack();

  }

  /**
   * The close answer of either dialog stops waiting for a result and sets the invite-enabled flag;
   * this screen stays on the stack.
   */
  private void finishPairing(){
    userActionPending = false;
    try {
      viewModel.clearCameraPaused();
      qrCodeImage.setImageDrawable(null);
    }catch(Exception e){
      AppLogger.logError("deviceLogs","an Error has accord adding a picture in device manager" + e.toString());
    }
    viewModel.setInviteEnabledLiveData(true);
  }


  /**
   * Posted in onCreateView. It is cancelled by clearHandler in showResultScreen, openDeviceSummary,
   * onStop (onStart posts it again) and onDestroy.
   */
  private void onTimeout() {
    showResultScreen("TIMEOUT_REACHED");
  }

  private void showCancelDialog(){
    ExitConfirmDialog dialog = ExitConfirmDialog.newInstance();
    // Request code 2 routes the answer to the exit confirmation case of onActivityResult.
    dialog.setTargetFragment(this, 2);
    dialog.show(getParentFragmentManager().beginTransaction(), "dialog");

  }

  private void showErrorDialog () {
    DeviceErrorDialog dialog = DeviceErrorDialog.newInstance();
    dialog.setTargetFragment(this, 1);
    dialog.show(getParentFragmentManager().beginTransaction(), "dialog");
    // Handled: the next QR screen must not show this failure again.
    viewModel.setQrSuccess(true);
  }

  private void clearHandler () {
    try {
      // A null token removes every pending callback and message of this handler, and the timeout
      // is the only one posted.
      handler.removeCallbacksAndMessages(null);
      handler.removeMessages(0);
    }catch(Exception e){
      AppLogger.logError("deviceLogs","an Error has accord removing Device fragment" + e.toString());
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
  {
    switch (requestCode)
    {
      // exit confirmation dialog
      case 2:
        // Close finishes the flow, and go back pops back to the previous screen.
        if (resultCode == Activity.RESULT_OK) {
          finishPairing();
        } else if (resultCode ==
            Activity.RESULT_CANCELED)
        {
          returnToPrevious();
        }
        break;
      // device error dialog
      case 1:

       // Same mapping as code 2: close finishes the flow and go back pops this screen.
       if (resultCode == Activity.RESULT_OK) {
          finishPairing();
       }else if (resultCode == Activity.RESULT_CANCELED) {
         returnToPrevious();
       }
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.tyto_cancel_pairing_button) {
      userActionPending = true;
      showCancelDialog();
    } else if (id == R.id.tyto_qr_continue_button) {
      userActionPending = true;
      spinner.setVisibility(View.VISIBLE);
      spinnerBackground.setVisibility(View.VISIBLE);
      // The spinner stays up until onPairingStatusChanged or onQrSuccessChanged hides it.
      viewModel.requestPairingResult();
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View qrCodeScreen = inflater.inflate(R.layout.awsdk_device_qr_code_layout, container, false);
    qrCodeImage = qrCodeScreen.findViewById(R.id.tyto_qr_code_image);
    spinner = qrCodeScreen.findViewById(R.id.awsdk_tyto_qr_spinner);
    spinnerBackground = qrCodeScreen.findViewById(R.id.awsdk_tyto_qr_spinnerBg);
    Button cancelButton = qrCodeScreen.findViewById(R.id.tyto_cancel_pairing_button);
    Button continueButton = qrCodeScreen.findViewById(R.id.tyto_qr_continue_button);
    Button exitButton = qrCodeScreen.findViewById(R.id.qrCloseButton);
    Toolbar toolbar = qrCodeScreen.findViewById(R.id.tytoQrToolbar);
    viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);

    cancelButton.setOnClickListener(this);

    continueButton.setOnClickListener(this);




    toolbar.setTitle(R.string.awsdk_tyto_setup_title);
    toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        viewModel.setInviteEnabledLiveData(true);
      }
    });

    // The spinner covers the screen until onQrSuccessChanged reports how the QR request ended.
    spinner.setVisibility(View.VISIBLE);
    spinnerBackground.setVisibility(View.VISIBLE);
    // Example: with timeoutMillis 300000, a code left unconfirmed for five minutes is replaced by
    // the timeout screen.
    handler.postDelayed(this::onTimeout, timeoutMillis);

    observeViewModel();


    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return qrCodeScreen;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    clearHandler();
    try {

      // If onCreateView never ran, viewModel and qrCodeImage are null. The exception is caught and
      // logged, and the orientation line is then skipped.
      viewModel.clearCameraPaused();

      qrCodeImage.setImageDrawable(null);
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }catch(Exception e){
      AppLogger.logError("deviceLogs","an Error has accord removing Device fragment" + e.toString());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // A new QR code is requested on every start, including returns from later screens and from
    // the background, where a timeout stopped by onStop starts again with the new code.
    viewModel.requestQrCode();
    if (timeoutStopped) {
      timeoutStopped = false;
      handler.postDelayed(this::onTimeout, timeoutMillis);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // A stopped screen can't commit the timeout screen. The timeout is the handler's only
    // callback, posted as message 0.
    timeoutStopped = handler.hasMessages(0);
    clearHandler();
  }

  public void setPermanentError(boolean permanentError){
    this.permanentError = permanentError;
  }

  private void onQrSuccessChanged(Boolean success) {
    // Null counts as failure, the same as false.
    if (success != null && success) {
      spinner.setVisibility(View.GONE);
      spinnerBackground.setVisibility(View.GONE);
    } else {
      // The error dialog answers under request code 1. The spinner is hidden in both branches.
      showErrorDialog();
      spinner.setVisibility(View.GONE);
      spinnerBackground.setVisibility(View.GONE);
    }

  }

  private void openDeviceSummary() {

    // Drops the pending timeout so it cannot open the timeout screen over the summary.
    removeTimeoutCallback();
    clearHandler();

    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();


    Fragment fragment = DeviceSummaryFragment.newInstance();


    // Added on top with a back stack entry. WifiCredentialsFragment later finds it by
    // DeviceSummaryFragment.TAG to remove it.
    transaction.add(android.R.id.content, fragment, DeviceSummaryFragment.TAG);

    transaction.addToBackStack(null);

    transaction.commit();
  }

  private void showQrCode(Bitmap image) {
    // Null bitmaps are ignored, so the current code stays on screen.
    if (image != null) {
      qrCodeImage.setImageBitmap(image);
    }

  }

  /**
   * This method is used to check to ensure a device is ready for the visit
   */
  private void onPairingStatusChanged(DevicePairingStatus status)
  {
    if (userActionPending)
    {
       spinner.setVisibility(View.GONE);
       spinnerBackground.setVisibility(View.GONE);
      // Any status other than PAIRED, including an unknown one, counts as a pairing failure.
      if (status.getDevicePairingStatus().equals("PAIRED"))
      {
        openDeviceSummary();

      } else
      {
        showResultScreen("PAIRING_FAILED");
      }
    }
  }

  private void removeTimeoutCallback() {
    try {
      handler.removeCallbacks(this::onTimeout);
    }catch (Exception e){
      e.printStackTrace();
    }

  }

  private void showResultScreen(String error) {
    // Every error outcome goes through here, and the string becomes DeviceErrorFragment's
    // errorType under StatusKeys.statusKey. The timeout is stopped and userActionPending is reset
    // first, so later pairing updates and the timeout cannot stack a second result screen.
    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
    Fragment fragment = DeviceErrorFragment.newInstance();

    qrCodeImage.setImageDrawable(null);
    clearHandler();
    userActionPending = false;

    Bundle bundle = new Bundle();

    bundle.putString(StatusKeys.statusKey, error);

    fragment.setArguments(bundle);

    transaction.add(android.R.id.content, fragment, DeviceErrorFragment.errorFragmentTag);

    transaction.addToBackStack(null);

    transaction.commit();
  }
}
