/*
 * Wraps an AlertDialog in a DialogFragment. showDialog stores the params and listener on a new
 * instance, applies cancelability and shows it through the given fragment's parent manager.
 * onCreateDialog then builds the message and two buttons from those params and forwards each
 * click, with its which value, to the listener.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Alert dialog built from CustomAlertDialogBuilderParams that reports its buttons to a listener.
 */
public class CustomAlertDialogFragment extends DialogFragment {

    /**
     * Held only in fields, not in arguments: showDialog sets them before show, and onCreateDialog
     * reads them.
     */
    private CustomAlertDialogBuilderParams params;
    private CustomAlertDialogListener listener;

    /**
     * Shows the dialog over the fragment's screen under the tag.
     */
    public static void showDialog(Fragment fragment, String tag, CustomAlertDialogBuilderParams params, CustomAlertDialogListener listener) {
        CustomAlertDialogFragment dialogFragment = new CustomAlertDialogFragment();
        dialogFragment.params = params;
        dialogFragment.listener = listener;
        // Set on the DialogFragment rather than on the builder, because the fragment's setting
        // governs the dialog it shows.
        dialogFragment.setCancelable(params.cancelable);
        dialogFragment.show(fragment.getParentFragmentManager(), tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(params.message)
                .setPositiveButton(params.positiveButtonText, (dialog, which) -> listener.onPositiveClick(which))
                .setNegativeButton(params.negativeButtonText, (dialog, which) -> listener.onNegativeClick(which))
                .create();
    }

    public interface CustomAlertDialogListener {
        /**
         * which is DialogInterface.BUTTON_POSITIVE here, and BUTTON_NEGATIVE in onNegativeClick.
         */
        void onPositiveClick(int which);

        void onNegativeClick(int which);
    }
}
