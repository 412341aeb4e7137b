/*
 * Shows a modal alert with a close button and a go-back button, and reports the choice to the
 * fragment set as its target. Close answers with RESULT_OK and go back answers with
 * RESULT_CANCELED, both under the target request code. QrPairingFragment uses code 1: it finishes
 * pairing on OK and pops its back stack on cancel.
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

public class DeviceErrorDialog extends DialogFragment {
  public DeviceErrorDialog(){

  }

  public static DeviceErrorDialog newInstance() {
    return new DeviceErrorDialog();
  }

  /**
   * Needs setTargetFragment to have been called before show. The host activity's intent is passed
   * along as the result data.
   */
  private void onDecline (DialogInterface dialog, int which) {
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    return new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.awsdk_tyto_dialog_header))
        .setMessage(getString(R.string.awsdk_tyto_dialog_error_content))
        .setPositiveButton(R.string.awsdk_visit_invite_guest_navigation_close_wcag,
            (dialog, which) -> onConfirm(dialog, which))
        .setNegativeButton(R.string.awsdk_tyto_go_back,
            (dialog, which) -> onDecline(dialog, which))
        .create();
  }



  private void onConfirm (DialogInterface dialog, int which)
  {
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
  }
}
