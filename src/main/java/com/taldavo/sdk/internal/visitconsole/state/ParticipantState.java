/*
 * Turns participant events into the localized message the console shows, and holds whether a
 * callback was requested. Each event method formats a string resource, most of them with the
 * provider's name, and posts it to one shared message LiveData, so each event replaces the
 * previous text. postValue lets these methods run on any thread. If several posts happen before
 * the main thread runs, only the last is delivered, so a quick disconnect followed by a connect
 * shows only the connected message.
 */
package com.taldavo.sdk.internal.visitconsole.state;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taldavo.sdk.R;

/**
 * What the console tells the user about the visit's participants. Its handlers may run off the main
 * thread, so the values are posted.
 */
public class ParticipantState {
    /**
     * BaseVisitViewModel passes its Application here; it is used only to format string resources.
     */
    private final Context context;
    private final MutableLiveData<String> message = new MutableLiveData<>();
    /**
     * Starts as false, so observers get a value before any request is made.
     */
    private final MutableLiveData<Boolean> callbackRequested = new MutableLiveData<>(false);
    private volatile boolean active = true;
    private volatile boolean connectionError;

    public ParticipantState(Context context) {
        this.context = context;
    }

    public LiveData<String> getMessageLiveData() {
        return message;
    }

    public LiveData<Boolean> getCallbackRequestedLiveData() {
        return callbackRequested;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public void setCallbackRequested(boolean requested) {
        callbackRequested.postValue(requested);
    }

    public void onProviderDisconnected(String providerName) {
        message.postValue(context.getString(R.string.awsdk_state_provider_disconnected, providerName));
    }

    public void onProviderNotJoined(String providerName) {
        message.postValue(context.getString(R.string.awsdk_state_provider_not_joined, providerName));
    }

    public void onRequiredParticipantLeft(String providerName) {
        message.postValue(context.getString(R.string.awsdk_state_required_participant_left, providerName));
    }

    public void onUserNotConnected() {
        message.postValue(context.getString(R.string.awsdk_state_user_not_connected));
    }

    public void onIvrTimeout() {
        message.postValue(context.getString(R.string.awsdk_state_ivr_timeout));
    }

    public void onConferenceTimeout() {
        message.postValue(context.getString(R.string.awsdk_state_conference_timeout));
    }

    public void onUserEndedVisit() {
        message.postValue(context.getString(R.string.awsdk_state_user_ended_visit));
    }

    public void onConnected(String providerName) {
        message.postValue(context.getString(R.string.awsdk_state_connected, providerName));
    }
}
