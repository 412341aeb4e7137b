/*
 * Carries the console's alerts as string resource ids on a separate LiveData, beside the value
 * this class holds as a MutableLiveData. Each show method sets the id with setValue, so it must
 * run on the main thread. Showing the same alert again still notifies observers, and an observer
 * attached later receives the last alert shown.
 */
package com.taldavo.sdk.internal.visitconsole.state;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taldavo.sdk.R;

/**
 * A value for the console to show, and the console's alerts: each show method publishes the text
 * of its alert on {@link #getAlertLiveData()}.
 */
public class ConferenceAlerts<T> extends MutableLiveData<T> {

    private final MutableLiveData<Integer> alert = new MutableLiveData<>();

    public LiveData<Integer> getAlertLiveData() {
        return alert;
    }

    public void showMinuteWarning() {
        alert.setValue(R.string.awsdk_alert_minute_warning);
    }

    public void showGuestInvitesError() {
        alert.setValue(R.string.awsdk_alert_guest_invites_error);
    }

    public void showIvrError() {
        alert.setValue(R.string.awsdk_alert_ivr_error);
    }

    public void showExtensionError() {
        alert.setValue(R.string.awsdk_alert_extension_error);
    }
}
