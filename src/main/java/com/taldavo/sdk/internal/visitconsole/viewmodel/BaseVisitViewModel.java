/*
 * Base view model for the video visit console. The constructor calls overridable hooks in a fixed
 * order, registers the view model for conference events and then starts two main-thread timeouts:
 * five minutes for the provider and one minute for the user. Conference events from the tracker
 * cancel or restart those timers and keep the latest player metrics, while the state objects
 * publish what the screen shows. Ending the visit, deactivating it or clearing the view model
 * stops the timers; ending sends a wrap-up command and deactivating sends a cancel command, both
 * through the conference view model.
 */
package com.taldavo.sdk.internal.visitconsole.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taldavo.sdk.R;
import com.taldavo.sdk.entity.visit.Visit;
import com.taldavo.sdk.internal.entity.AbsIdEntity;
import com.taldavo.sdk.internal.util.AppLogger;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.connection.VisitConnectionManager;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;
import com.taldavo.sdk.internal.visitconsole.guests.GuestInvitesSupport;
import com.taldavo.sdk.internal.visitconsole.navigation.EndVisitNavigator;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerListener;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;
import com.taldavo.sdk.internal.visitconsole.state.ConferenceAlerts;
import com.taldavo.sdk.internal.visitconsole.state.ConferenceViewState;
import com.taldavo.sdk.internal.visitconsole.state.MediaController;
import com.taldavo.sdk.internal.visitconsole.state.ParticipantState;
import com.taldavo.sdk.internal.visitconsole.state.SpeakerInfo;
import com.taldavo.sdk.internal.visitconsole.state.VisitStatus;
import com.taldavo.sdk.internal.visitconsole.wrapup.WrapUpController;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * The visit console's view model: owns the conference's view model, the console's state objects,
 * the provider and user conference timers, and routes the media player's conference events.
 *
 * @param <C> the conference's view model
 * @param <E> the visit entity
 */
public abstract class BaseVisitViewModel<C extends com.taldavo.sdk.internal.visit.viewmodel.BaseVisitViewModel<?, E>, E extends AbsIdEntity & Visit>
        extends AndroidViewModel implements ConferencePlayerListener, VisitConnectionManager.Listener {

    /** How long the provider may take to join, or to come back, before the provider timeout. */
    public static final long PROVIDER_TIMEOUT_MS = 5 * 60 * 1000;
    /** How long the user's media may take to join, or to come back, before the user timeout. */
    public static final long USER_TIMEOUT_MS = 60 * 1000;

    /**
     * Sent through sendCommand; CANCEL_VISIT is sent automatically when visitStatus changes from
     * active to inactive.
     */
    public static final String CONFIRM_EXTENSION_COMMAND = "CONFIRM_EXTENSION";
    public static final String CANCEL_VISIT_COMMAND = "CANCEL_VISIT";

    /**
     * Must be assigned by an initializeConfig override, because the constructor uses it right
     * after that hook returns; sendCommand, getVisitTimer and onCleared also use it.
     */
    protected C controller;
    /**
     * Released in onCleared, but this class never assigns it, so a subclass must set it before the
     * view model is cleared.
     */
    protected VisitConnectionManager connectionManager;
    protected final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Replaced, not updated, by every conference event that carries metrics, so it holds the
     * player's latest report; the initial object stands only until the first event.
     */
    protected ConferencePlayerMetrics playerMetrics = new ConferencePlayerMetrics();
    protected final ParticipantState participantState;
    protected final ConferenceViewState conferenceView = new ConferenceViewState();
    protected final MediaController mediaController = new MediaController();
    protected final SpeakerInfo speakerInfo = new SpeakerInfo();
    /**
     * Its callback stops the timers and cancels the visit, and runs only on a change from active
     * to inactive.
     */
    protected final VisitStatus visitStatus = new VisitStatus(this::onVisitDeactivated);
    protected final GuestInvitesSupport guestInvitesSupport = new GuestInvitesSupport();
    protected final ConferenceAlerts<Void> conferenceAlerts = new ConferenceAlerts<>();

    /**
     * requiredParticipantLeft is cleared by updateParticipantsState; userConnected follows the
     * join and disconnect events; providerEverConnected is set when the conference starts, and
     * this class never clears it.
     */
    protected final AtomicBoolean requiredParticipantLeft = new AtomicBoolean();
    protected final AtomicBoolean userConnected = new AtomicBoolean();
    protected final AtomicBoolean providerEverConnected = new AtomicBoolean();
    /**
     * This class only clears it, when the user joins again.
     */
    protected boolean userTimedOut;
    protected boolean qrCodeVisible = true;
    protected String defaultProviderName;

    private final MutableLiveData<EndVisitNavigator.Destination> endVisitDestination = new MutableLiveData<>();
    /**
     * Posting to the main looper makes both timeouts run on the main thread, wherever they were
     * scheduled from.
     */
    private final Handler timers = new Handler(Looper.getMainLooper());
    /**
     * Kept in fields because removeCallbacks matches the exact Runnable instance; a new method
     * reference for each call could never be cancelled.
     */
    private final Runnable providerTimeout = this::onProviderConferenceTimeout;
    private final Runnable userTimeout = this::onUserConferenceTimeout;
    private final WrapUpController wrapUpController;

    /**
     * The hooks run in this order, before any subclass field initializers, so overrides may rely
     * only on what this constructor has already set. participantState exists before
     * initializeConfig, controller must exist after it, and the timers start last, once the
     * wrap-up controller is in place.
     */
    protected BaseVisitViewModel(Application application, VideoConfig config) {
        super(application);
        participantState = new ParticipantState(application);
        initializeConfig(config);
        controller.getVisitTracker().setListener(this);
        initializeContext(application);
        wrapUpController = createWrapUpController();
        subscribeToConfig(config);
    }

    protected void initializeConfig(VideoConfig config) {
    }

    protected void initializeContext(Context context) {
        defaultProviderName = context.getString(R.string.awsdk_default_provider_name);
    }

    /**
     * Starts the conference's timers; subclasses start the conference itself.
     */
    protected void subscribeToConfig(VideoConfig config) {
        // Both timers start at construction. With no join event, the user timeout runs after 60000
        // ms; with no start or all-joined event, the provider timeout runs after 300000 ms.
        timers.postDelayed(providerTimeout, PROVIDER_TIMEOUT_MS);
        timers.postDelayed(userTimeout, USER_TIMEOUT_MS);
    }

    protected abstract String getLogTag();

    protected abstract String getProviderFullName();

    protected abstract int getEndButtonTextRes();

    protected abstract WrapUpController createWrapUpController();

    protected abstract EndVisitNavigator createEndVisitNavigator();

    public abstract void onProviderConferenceTimeout();

    public abstract void onUserConferenceTimeout();

    public abstract void onPermissionsDenied();

    public abstract void onCallMeBackClicked(View view);

    public abstract void onVideoPaused(View view);

    public abstract void onInviteGuestClicked(View view);

    public String getEndButtonText() {
        return getApplication().getString(getEndButtonTextRes());
    }

    public MutableLiveData<EndVisitNavigator.Destination> getEndVisitDestination() {
        return endVisitDestination;
    }

    public LiveData<String> getParticipantMessageLiveData() {
        return participantState.getMessageLiveData();
    }

    public LiveData<Boolean> getCallbackRequestedLiveData() {
        return participantState.getCallbackRequestedLiveData();
    }

    public LiveData<String> getSpeakerLiveData() {
        return speakerInfo.getSpeakerLiveData();
    }

    public LiveData<Integer> getAlertLiveData() {
        return conferenceAlerts.getAlertLiveData();
    }

    public boolean isGuestInvitesEnabled() {
        return guestInvitesSupport.isEnabled();
    }

    /**
     * Passes a command to the conference, e.g. {@link #CONFIRM_EXTENSION_COMMAND}.
     */
    public void sendCommand(String command) {
        // Every command this class sends, including the wrap-up and cancel commands, passes
        // through here to the conference view model.
        controller.sendCommand(command);
    }

    /**
     * The visit as last known: its timing drives the console's alerts.
     */
    protected Visit getVisitTimer() {
        return controller.getVisit();
    }

    /**
     * @param endVisit true when the user ends the visit, which is then wrapped up
     */
    public void onVisitEnded(boolean endVisit) {
        // false does nothing. true cancels both timeouts first, so neither runs during the
        // wrap-up, and then sends the wrap-up command.
        if (endVisit) {
            stopTimers();
            wrapUpController.wrapUp();
        }
    }

    protected void handleServiceResponse(ServiceResponse response) {
        // The base handling only logs the request type and status.
        log("response of request " + response.getRequestType() + ", status " + response.getStatus());
    }

    protected void updateConferenceState() {
        conferenceView.setEnabled(true);
        playerMetrics.setConferenceActive(true);
    }

    protected void updateParticipantsState() {
        // Clears the left flag and the connection error and makes the participant state active
        // again, then posts the connected message with the provider's full name.
        requiredParticipantLeft.set(false);
        participantState.setConnectionError(false);
        participantState.setActive(true);
        participantState.onConnected(getProviderFullName());
    }

    /**
     * Runs the action off the calling thread.
     */
    protected void runAsync(Action action) {
        // The action runs on the io scheduler. A failure is logged, not thrown, and keeping the
        // subscription in subscriptions lets onCleared cancel it.
        subscriptions.add(Completable.fromAction(action).subscribeOn(Schedulers.io())
                .subscribe(() -> { }, error -> AppLogger.logException("VISIT", getLogTag(), "async action failed", error)));
    }

    private void onVisitDeactivated() {
        // Stops the timers before cancelling, so no timeout reaches the subclass for a visit that
        // is already cancelled.
        stopTimers();
        sendCommand(CANCEL_VISIT_COMMAND);
    }

    private void stopTimers() {
        timers.removeCallbacks(providerTimeout);
        timers.removeCallbacks(userTimeout);
    }

    @Override
    public void onJoinedConference(String mediaId, ConferencePlayerMetrics playerMetrics) {
        logEvent("joined conference " + mediaId);
        this.playerMetrics = playerMetrics;
        userConnected.set(true);
        userTimedOut = false;
        // removeCallbacks drops every pending post of this Runnable, even if several disconnects
        // posted it more than once.
        timers.removeCallbacks(userTimeout);
    }

    @Override
    public void onConferenceStarted(String mediaId, ConferencePlayerMetrics playerMetrics) {
        logEvent("conference started " + mediaId);
        this.playerMetrics = playerMetrics;
        providerEverConnected.set(true);
        // The provider timeout is cancelled here or on the all-joined event, whichever comes
        // first.
        timers.removeCallbacks(providerTimeout);
    }

    @Override
    public void onConferenceAllRequiredParticipantsJoined(ConferencePlayerMetrics playerMetrics) {
        logEvent("all required participants joined");
        this.playerMetrics = playerMetrics;
        timers.removeCallbacks(providerTimeout);
    }

    @Override
    public void onConferenceRequiredParticipantLeft(ConferencePlayerMetrics playerMetrics) {
        logEvent("required participant left");
        this.playerMetrics = playerMetrics;
        // Restarts the full provider wait: if a required participant leaves at minute 10, the
        // timeout runs at minute 15 unless a start or all-joined event cancels it first.
        timers.postDelayed(providerTimeout, PROVIDER_TIMEOUT_MS);
    }

    @Override
    public void onConferenceDisconnected(ConferencePlayerMetrics playerMetrics) {
        logEvent("conference disconnected");
        this.playerMetrics = playerMetrics;
        userConnected.set(false);
        // Restarts the user wait, giving a join event 60 seconds to cancel it before
        // onUserConferenceTimeout runs.
        timers.postDelayed(userTimeout, USER_TIMEOUT_MS);
    }

    @Override
    public void onConferenceSpeakerChanged(String speakerId, String speakerName) {
        // Only logged; speakerInfo is left unchanged here.
        logEvent("speaker changed to " + speakerId);
    }

    @Override
    protected void onCleared() {
        // The timers stop first, so no timeout runs while the controller and the connection
        // manager are being released.
        stopTimers();
        subscriptions.dispose();
        controller.release();
        connectionManager.release(getApplication());
        super.onCleared();
    }

    protected void log(String message) {
        // Every log line goes to the VISIT category under the subclass's tag; the helpers below
        // only add a prefix, so logEvent("x") logs "event: x".
        AppLogger.debug("VISIT", getLogTag(), message);
    }

    protected void logEvent(String message) {
        log("event: " + message);
    }

    protected void logEnding(String message) {
        log("ending: " + message);
    }

    protected void logChoice(String message) {
        log("choice: " + message);
    }

    protected void logFinish(String message) {
        log("finish: " + message);
    }
}
