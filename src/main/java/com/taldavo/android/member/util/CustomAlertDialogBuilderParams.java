/*
 * Plain holder that buildTwoButtonDialog fills and CustomAlertDialogFragment, in the same package,
 * reads field by field.
 */
package com.taldavo.android.member.util;

import androidx.annotation.StringRes;

/**
 * What a CustomAlertDialogFragment shows: its message, its button texts and whether it can be
 * cancelled without a button.
 */
public class CustomAlertDialogBuilderParams {
    String message;
    /**
     * String resource ids rather than text; AlertDialog.Builder resolves them when the dialog is
     * built.
     */
    @StringRes int positiveButtonText;
    @StringRes int negativeButtonText;
    /**
     * Goes to DialogFragment.setCancelable, so false also blocks the back key and outside taps.
     */
    boolean cancelable;

    public void buildTwoButtonDialog(String message, @StringRes int positiveButtonText, @StringRes int negativeButtonText, boolean cancelable) {
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.cancelable = cancelable;
    }
}
