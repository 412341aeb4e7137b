/*
 * Offers retry or cancel after a network error and passes the choice to its target fragment
 * through onActivityResult, under the target request code. Retry answers RESULT_OK and cancel
 * answers RESULT_CANCELED, each with the host activity's intent as data.
 */
package com.taldavo.sdk.internal.tyto.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.taldavo.sdk.R;

public class NetworkErrorDialog extends DialogFragment {
  public NetworkErrorDialog(){

  }

  public static NetworkErrorDialog newInstance() {
    return new NetworkErrorDialog();
  }

  /**
   * Not an override of DialogFragment.onCancel, because its parameters differ. Back presses and
   * outside taps do not reach it; only the negative button calls it.
   */
  private void onCancel (DialogInterface dialog, int which) {
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    return new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.awsdk_tyto_dialog_header))
        .setMessage(getString(R.string.awsdk_tyto_network_error_headline))
        .setPositiveButton(R.string.awsdk_generic_retry,
            (dialog, which) -> onRetry(dialog, which))
        .setNegativeButton(R.string.awsdk_console_cancel,
            (dialog, which) -> onCancel(dialog, which))
        .create();
  }



  private void onRetry (DialogInterface dialog, int which)
  {
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
  }
}
