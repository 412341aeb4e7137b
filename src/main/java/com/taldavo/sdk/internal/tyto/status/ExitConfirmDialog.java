/*
 * Asks the user to confirm leaving device setup and reports the answer to its target fragment
 * through onActivityResult. Close sends RESULT_OK and go back sends RESULT_CANCELED, under the
 * request code given to setTargetFragment. QrPairingFragment uses code 2: it finishes pairing on
 * OK and pops back to the previous screen on cancel.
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

public class ExitConfirmDialog extends DialogFragment
{

  public ExitConfirmDialog () {

  }

  public static ExitConfirmDialog newInstance(){
    return new ExitConfirmDialog();
  }

  private void onDecline (DialogInterface dialog, int which) {
    // Fails if no target fragment was set before show.
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.awsdk_tyto_dialog_header)
        .setMessage(getString(R.string.awsdk_tyto_dialog_content))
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
