/*
 * Drives a video visit console and its companion device pairing. initializeConfig creates the
 * conference controller and a DevicePairingViewModel. subscribeToConfig then subscribes to the
 * controller's conference stream, whose ServiceResponse items pass through handleResponse and
 * onVisitDataChanged to result handlers. Those handlers update LiveData for the UI or pick an
 * end-of-visit screen through EndVisitNavigator. Conference player callbacks record metrics and
 * update participant state. Flags set along the way (providerTimedOut, permissionsDenied,
 * minuteWarningShown, ivrEnabled) decide which timeout path or end screen is chosen later. On the
 * pairing side, network credentials must be set through setNetworkCredentials before requestQrCode
 * reads them back to build the QR bitmap.
 */
package com.taldavo.sdk.internal.visitconsole.viewmodel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.entity.SDKError;
import com.taldavo.sdk.entity.device.DevicePairingStatus;
import com.taldavo.sdk.internal.entity.device.QRRequestData;
import com.taldavo.sdk.internal.entity.tytoLiveStream.DeviceResponseWrapper;
import com.taldavo.sdk.internal.entity.visit.ConferenceParticipant;
import com.taldavo.sdk.internal.entity.visit.GuestInvite;
import com.taldavo.sdk.internal.entity.visit.VisitImpl;
import com.taldavo.sdk.internal.util.APIUtil;
import com.taldavo.sdk.internal.util.QrDataEncoder;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visit.viewmodel.ConferenceViewModel;
import com.taldavo.sdk.internal.visit.viewmodel.DevicePairingViewModel;
import com.taldavo.sdk.internal.visitconsole.connection.VisitConnectionManager;
import com.taldavo.sdk.internal.visitconsole.data.ExtensionOfferAlert;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;
import com.taldavo.sdk.internal.visitconsole.guests.GuestInviteSlots;
import com.taldavo.sdk.internal.visitconsole.navigation.EndVisitNavigator;
import com.taldavo.sdk.internal.visitconsole.player.ConferencePlayerMetrics;
import com.taldavo.sdk.internal.visitconsole.state.ConferenceAlerts;
import com.taldavo.sdk.internal.visitconsole.state.PaidExtensionLiveData;
import com.taldavo.sdk.internal.visitconsole.wrapup.WrapUpController;
import com.taldavo.sdk.manager.SDKCallback;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.RendererCommon;

/**
 * The type arguments bind the base view model to ConferenceViewModel as controller and VisitImpl
 * as visit type; instances come from VisitViewModelFactory below.
 */
public class VisitViewModel extends BaseVisitViewModel<ConferenceViewModel, VisitImpl> {

  private static final String TAG = VisitViewModel.class.getName();

  /**
   * Created only when the config enables multiple video participants; otherwise it stays null, so
   * getGuestInviteList and onGuestInvitesResult expect that option to be on.
   */
  private GuestInviteSlots guestInviteList;

  private MutableLiveData<GuestInviteSlots> guestInvitesLiveData = new MutableLiveData<>();
  /**
   * Holds the status of the last invite-guests response, or null from setInvitees until that
   * response arrives.
   */
  private MutableLiveData<Integer> inviteCountLiveData = new ConferenceAlerts<>();
  // camera stuff
  private MutableLiveData<Boolean> cameraPausedLiveData = new MutableLiveData<>();

  private DevicePairingViewModel devicePairing;

  /**
   * Receives the base class's qrCodeVisible value each time showQrCode is called.
   */
  private MutableLiveData<Boolean> showQrLiveData = new MutableLiveData<>();

  private MutableLiveData<Bitmap> qrImageLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> callbackNoticeLiveData = new MutableLiveData<>();
  /**
   * Set to true once a complete pairing payload is received; set to false on missing pairing
   * fields, a request failure or a QR encoding error.
   */
  private MutableLiveData<Boolean> qrSuccessLiveData = new MutableLiveData<>();
  /**
   * requestDevicePairingStatus writes one of SHOW_MAIN_IMAGE, SHOW_ALL or SHOW_READY_TO_CONNECT
   * here; setPairingStatus can post any string.
   */
  private MutableLiveData<String> pairingStatusLiveData = new MutableLiveData<>();


  /**
   * Set to true by setDevicePairingStatus when no status is available; nothing in this class
   * resets it to false.
   */
  private MutableLiveData<Boolean> pairingNotFoundLiveData = new MutableLiveData<>();

  /**
   * Also served through getInviteAvailableLiveData, so both getters observe the same value.
   */
  private MutableLiveData<Boolean> inviteEnabledLiveData = new MutableLiveData<>();


  /**
   * loadProviderName fills this with the device pairing connection status text, such as
   * "connected" or "not Connected".
   */
  private MutableLiveData<String> providerNameLiveData = new MutableLiveData<>();
  private MutableLiveData<DevicePairingStatus> devicePairingLiveData = new MutableLiveData<>();

  /**
   * Tracks the offered and chosen flags of a paid extension as well as the current
   * ExtensionOfferAlert value shown to observers.
   */
  private PaidExtensionLiveData paidExtensionLiveData = new PaidExtensionLiveData();

  // operational state
  private boolean minuteWarningShown = false;
  /**
   * Set in onProviderConferenceTimeout and exposed through isProviderTimedOut; nothing here clears
   * it.
   */
  private boolean providerTimedOut = false;
  /**
   * Makes onFinishVisitCalled show the consumer-canceled screen instead of consumer-disconnected
   * for member cancel or disconnect reasons.
   */
  private boolean permissionsDenied = false;
  /**
   * Read from a boolean resource in initializeContext; it chooses the IVR callback path over the
   * plain conference timeout in handleUserTimeout.
   */
  private boolean ivrEnabled;


  /**
   * @param application
   * @param config      VideoConfig
   */
  public VisitViewModel(Application application, VideoConfig config) {
    super(application, config);
  }

  @Override
  protected void initializeConfig(VideoConfig config) {
    // The controller must exist before subscribeToConfig and the handlers run, since nearly every
    // method here calls it.
    super.initializeConfig(config);
    controller = ConferenceViewModel.create();
    devicePairing = new DevicePairingViewModel(config);
    if (config.isMultipleVideoParticipantsEnabled()) {
      // The slot capacity comes from the config's maximum video invites.
      guestInviteList = new GuestInviteSlots(config.getMaxVideoInvites());
    } else {
      // With multiple participants off, no slots are allocated and guest invite support is
      // switched off instead.
      guestInvitesSupport.setEnabled(false);
    }
  }



  /**
   * Stored on devicePairing and read back by requestQrCode, so call this before requesting a QR
   * code; note the password comes first and the SSID second.
   */
  public void setNetworkCredentials(String password, String ssid) {
    devicePairing.setNetworkPassword(password);
    devicePairing.setNetworkSsid(ssid);
  }


  @Override
  public void onBackgroundTimeout() {
    // Only logs and resets the controller through stopVisit; no end-of-visit screen is chosen
    // here.
    logEvent("on background time out - handling.");
    logEnding("background time out - ending visit");
    stopVisit();
  }

  @Override
  public void onProviderConferenceTimeout() {
    logEvent("on provider conference timeout");
    // Clearing requiredParticipantLeft keeps this timeout from being handled as a participant
    // departure.
    providerTimedOut = true;
    requiredParticipantLeft.set(false);
    // If the required participants ever connected, the provider is reported as disconnected;
    // otherwise the provider never joined.
    if (this.playerMetrics.hasRequiredParticipantsEverConnected()) {
      participantState.onProviderDisconnected(getProviderFullName());
    } else {
      participantState.onProviderNotJoined(getProviderFullName());
    }
  }

  @Override
  public void onUserConferenceTimeout() {
    logEvent("on user conference timeout");
    this.userTimedOut = true;
    // If the user had connected before, handleUserTimeout flags a connection error and offers an
    // IVR callback or a conference timeout; otherwise the user is reported as never connected.
    this.userConnected.set(false);
    if (this.playerMetrics.hasUserEverConnected()) {
      handleUserTimeout();
    } else {
      participantState.onUserNotConnected();
    }
  }


  @Override
  public void onVisitEnded(boolean endVisit) {
    super.onVisitEnded(endVisit);
    if (endVisit) {
      log("user ended visit");
      // The user-ended notice runs asynchronously while the controller is reset and the view
      // disabled on this thread.
      runAsync(this::handleUserEndedVisit);
      stopVisit();
      conferenceView.setEnabled(false);
      // Marked inactive before sendMetrics, so the metrics handed to recordPlayerMetrics already
      // show the conference as ended.
      this.playerMetrics.setConferenceActive(false);
      sendMetrics();
    } else {
      log("visit not ended");
    }
  }

  @Override
  public void onPermissionsDenied() {
    // Set before stopVisit so that a later end reason is mapped to the consumer-canceled screen.
    this.permissionsDenied = true;
    logEnding("permissions denied - ending visit");
    stopVisit();
  }

  @Override
  protected void initializeContext(Context context) {
    super.initializeContext(context);
    // The connection manager reports back to this view model as its listener.
    this.connectionManager = new VisitConnectionManager(context, true);
    this.connectionManager.setListener(this);
    this.ivrEnabled = context.getResources().getBoolean(R.bool.awsdk_enable_ivr_callback);
  }

  @Override
  protected int getEndButtonTextRes() {
    return R.string.awsdk_button_bar_end;
  }

  @Override
  public void onCallMeBackClicked(View view) {
    log("onCallMeBackTapped");
    // Clears the callback-requested flag that handleUserTimeout or a failed IVR request set, and
    // then ends through the controller.
    this.participantState.setCallbackRequested(false);
    this.controller.end();
  }


  public void loadProviderName(){
    // Posts the pairing connection status string, not a name taken from the visit.
    setProviderName(devicePairing.getConnectionStatus());
  }

  public void requestDevicePairingStatus() {
    // The device status maps to a connection status and a screen: online and PAIRED gives
    // connected with SHOW_MAIN_IMAGE, offline and PAIRED gives connected with SHOW_ALL, and
    // anything else, including a null status, gives not Connected with SHOW_READY_TO_CONNECT.
    devicePairing.fetchPairingStatus(getVisitTimer(), new SDKCallback<DevicePairingStatus, SDKError>() {
      @Override
      public void onResponse(@Nullable DevicePairingStatus devicePairingStatus, @Nullable SDKError sdkError) {
        if (devicePairingStatus != null && devicePairingStatus.getDevicePairingStatus() != null) {
          // The outer check already ensured the pairing status string is non-null, so equals is
          // called on it directly.
          if (devicePairingStatus.getIsDeviceOnline() && devicePairingStatus.getDevicePairingStatus().equals("PAIRED")){
            devicePairing.setConnectionStatus("connected");
            setPairingStatus("SHOW_MAIN_IMAGE");
          }
          else if (!devicePairingStatus.getIsDeviceOnline() && devicePairingStatus.getDevicePairingStatus().equals("PAIRED")){
            devicePairing.setConnectionStatus("connected");
            setPairingStatus("SHOW_ALL");
          }
          else
          {
            devicePairing.setConnectionStatus("not Connected");
            setPairingStatus("SHOW_READY_TO_CONNECT");
          }
        } else {
          devicePairing.setConnectionStatus("not Connected");
          setPairingStatus("SHOW_READY_TO_CONNECT");
        }
      }

      @Override
      public void onFailure(@NonNull Throwable throwable) {
        // A transport failure leaves the pairing status untouched and raises the callback notice
        // instead.
        setCallbackNoticeLiveData(true);
      }
    });
  }

  public LiveData<String> getPairingStatusLiveData(){
    return pairingStatusLiveData;
  }

  public void setPairingStatus(String st){
    pairingStatusLiveData.setValue(st);
  }

  public LiveData<Boolean> getShowQrLiveData(){
    return showQrLiveData;
  }

  public LiveData<Boolean> getQrSuccessLiveData(){
    return qrSuccessLiveData;
  }


  public LiveData<Boolean> getPairingNotFoundLiveData(){
    return pairingNotFoundLiveData;
  }

  public LiveData<Bitmap> getMainImageLiveData(){
    return qrImageLiveData;
  }

  public LiveData<DevicePairingStatus> getDevicePairingLiveData(){
    return devicePairingLiveData;
  }

  /**
   * A null status is not posted; the not-found flag is raised instead, so observers of
   * devicePairingLiveData keep the last good status.
   */
  public void setDevicePairingStatus(DevicePairingStatus status) {
    if (status != null) {
      devicePairingLiveData.setValue(status);
    } else {
      pairingNotFoundLiveData.setValue(true);
    }
  }

  public void setProviderName(String name){
    providerNameLiveData.setValue(name);
  }

  public void setCallbackNoticeLiveData(boolean notice) {
    callbackNoticeLiveData.setValue(notice);
  }

  public void requestQrCode() {
    // A QR code is built only when the pairing info, its code and its server URL are all present;
    // any gap or failure posts false to qrSuccess and leaves the previous image.
    devicePairing.fetchDeviceResponse(getVisitTimer(), new SDKCallback<DeviceResponseWrapper, SDKError>() {
      @Override
      public void onResponse(@Nullable DeviceResponseWrapper deviceResponseWrapper, @Nullable SDKError sdkError) {
        if (deviceResponseWrapper != null && deviceResponseWrapper.getPairingInfo() != null && deviceResponseWrapper.getPairingInfo().getPairingCode() != null && deviceResponseWrapper.getPairingInfo().getApplicationServerUrl() != null) {
          // Both values are inserted into the JSON text exactly as received.
          String payload = "{\"pairingCode\":\"" + deviceResponseWrapper.getPairingInfo().getPairingCode() + "\",\"applicationServerUrl\":\"" + deviceResponseWrapper.getPairingInfo().getApplicationServerUrl() + "\"}";

          APIUtil apiUtil = new APIUtil();
          QrDataEncoder encoder = new QrDataEncoder();
          QRRequestData requestData = new QRRequestData();
          // The request data bundles the stored credentials, the current UTC time, a bit code
          // derived from the SSID and the payload; QrDataEncoder turns it into the string that
          // generateQRImage renders.
          requestData.setNetworkPassword(devicePairing.getNetworkPassword());
          requestData.setNetworkSsid(devicePairing.getNetworkSsid());
          requestData.setUtcTime(apiUtil.getUtcTime());
          requestData.setBitCode(apiUtil.encodeBitCode(devicePairing.getNetworkSsid()));
          requestData.setPayload(payload);
          String encryptStr = encoder.encode(requestData);
          try {
            // Success is posted before the bitmap is generated, so when generateQRImage throws
            // WriterException, observers see true followed by false.
            setQrSuccess(true);
            setQrImage(apiUtil.generateQRImage(encryptStr));
          } catch (WriterException e) {
            setQrSuccess(false);
          }
        } else {
          setQrSuccess(false);
        }
      }

      @Override
      public void onFailure(@NonNull Throwable throwable) {
        setQrSuccess(false);
      }
    });
  }

  private void setQrImage(Bitmap qr) {
    qrImageLiveData.setValue(qr);
  }

  /**
   * Takes a boxed Boolean, so a null value can also be posted.
   */
  public void setQrSuccess(Boolean status) {
    qrSuccessLiveData.setValue(status);
  }

  public void showQrCode(){
    // Copies the base class's qrCodeVisible flag into the LiveData each time it is called.
    showQrLiveData.setValue(qrCodeVisible);
  }

  public void requestPairingResult() {
    // Unlike requestDevicePairingStatus, this posts the status object itself; a null result, a
    // null pairing status or a failure all end in setDevicePairingStatus(null), which raises
    // pairing-not-found.
    devicePairing.fetchPairingStatus(getVisitTimer(), new SDKCallback<DevicePairingStatus, SDKError>() {
      @Override
      public void onResponse(@Nullable DevicePairingStatus devicePairingStatus, @Nullable SDKError sdkError) {
        if (devicePairingStatus != null && devicePairingStatus.getDevicePairingStatus() != null) {
          setDevicePairingStatus(devicePairingStatus);
        } else {
          setDevicePairingStatus(null);
        }
      }

      @Override
      public void onFailure(@NonNull Throwable throwable) {
        setDevicePairingStatus(null);
      }
    });
  }


// guest invites
  public LiveData<GuestInviteSlots> getGuestInvitesLiveData() {
    return guestInvitesLiveData;
  }

  /**
   * Returns null when multiple video participants are disabled in the config.
   */
  public GuestInviteSlots getGuestInviteList() {
    return guestInviteList;
  }

  public LiveData<Boolean> getInviteEnabledLiveData() {
    return inviteEnabledLiveData;
  }

  public void setInviteEnabledLiveData(boolean value) {
    inviteEnabledLiveData.setValue(value);
  }

  public LiveData<Boolean> getInviteAvailableLiveData() {
    return getInviteEnabledLiveData();
  }

  public LiveData<Integer> getInviteCountLiveData() {
    return inviteCountLiveData;
  }


// camera
  @Override
  public void onVideoPaused(View view) {
    // Stays true until clearCameraPaused posts false.
    cameraPausedLiveData.setValue(true);
  }
  public void clearCameraPaused() {
    cameraPausedLiveData.setValue(false);
  }
  public LiveData<Boolean> getCameraPausedLiveData() {
    return cameraPausedLiveData;
  }


  @Override
  protected WrapUpController createWrapUpController() {
    // Passes this view model to the wrap-up controller as its owner.
    return WrapUpController.create(this);
  }
//IVR
  public LiveData<Boolean> getCallbackNoticeLiveData() {
    return callbackNoticeLiveData;
  }
  public boolean isMinuteWarningShown() {
    return minuteWarningShown;
  }
  /**
   * isLessThanOneMinuteRemaining fires only while this is false, and only this setter changes it,
   * so whoever shows the warning must set it to stop repeats.
   */
  public void setMinuteWarningShown(boolean minuteWarningShown) {
    this.minuteWarningShown = minuteWarningShown;
  }
  public boolean isProviderTimedOut() {
    return providerTimedOut;
  }
// paid extension
  public LiveData<ExtensionOfferAlert> getPaidExtensionLiveData() {
    return paidExtensionLiveData;
  }
  public void setPaidExtensionOffered(boolean offered) {
    // Changes only the offered flag; the alert value posted by showAlertsIfNeeded is left as it
    // is.
    this.paidExtensionLiveData.setOffered(offered);
  }
  public boolean isPaidExtensionChosen() {
    return this.paidExtensionLiveData.isChosen();
  }


  /**
   * Handles the result of the cancel visit dialog.
   *
   * @param endVisit true if cancelling the visit
   */
  public void onCancelVisitDialogResult(boolean endVisit) {
    logChoice(endVisit ? "clicked 'end' from cancel visit dialog - canceling"
        : "clicked 'cancel' from cancel visit dialog - not canceling");
    // Ending the visit makes the participant state inactive, while keeping the visit makes it
    // active.
    this.participantState.setActive(!endVisit);
    // The regular end path through onVisitEnded is used only when both the required participants
    // and the user have connected at some point; otherwise the visit status is set directly and,
    // when ending, metrics are both recorded and reported.
    if (this.playerMetrics.hasRequiredParticipantsEverConnected() && this.playerMetrics.hasUserEverConnected()) {
      onVisitEnded(endVisit);
    } else {
      visitStatus.setActive(!endVisit);
      if (endVisit) {
        sendMetrics();
        controller.reportPlayerMetrics(playerMetrics);
      }
    }
  }

  /**
   * With audioOnly false, video is switched on even if it was off before the offer.
   */
  public void dismissPaidExtension(boolean audioOnly) {
    // dismiss the alert
    this.paidExtensionLiveData.setOffered(false);
    // Audio only disables the video. The offer is cleared first so the alert is closed before the
    // video state changes.
    controller.setVideoEnabled(!audioOnly);
  }

  public void setInvitees(List<String> invitees) {
    controller.setInvitees(invitees);
    // Resetting to null lets observers tell a pending request apart from the status that
    // onInviteGuestsResult posts later.
    inviteCountLiveData.setValue(null);
  }

  @Override
  protected EndVisitNavigator createEndVisitNavigator() {
    return EndVisitNavigator.create(this);
  }

  private boolean isLessThanOneMinuteRemaining() {
    // For example, 1 minute left gives true and 2 minutes gives false; it also stays false once
    // the warning was shown or the timer was extended.
    return getVisitTimer().getRemainingMinutes() <= 1
        && !minuteWarningShown
        && !getVisitTimer().isExtended();
  }

  private void showAlertsIfNeeded() {
    // paid extension

    if (isPaidExtensionOffered()) {
      log("paid extension is offered, show alert");
      ExtensionOfferAlert alert = new ExtensionOfferAlert(getVisitTimer());
      paidExtensionLiveData.setValue(alert);
    } else if (isLessThanOneMinuteRemaining()) {
      log("less than 1 minute remaining, show alert");
      conferenceAlerts.showMinuteWarning();
    }
  }

  private boolean isPaidExtensionOffered() {
    // True when the offer flag is not yet set and the timer reports a paid extension as available,
    // meaning an offer should be shown now.
    return !paidExtensionLiveData.isOffered()
        && getVisitTimer().isPaidExtensionAvailable();
  }

  /**
   * Declared to throw Exception so it can be passed to runAsync as a method reference.
   */
  private void handleIvrTimeout() throws Exception {
    participantState.onIvrTimeout();
  }

  @Override
  protected String getProviderFullName() {
      VisitImpl visit = controller.getVisit();
      // Falls back to defaultProviderName until the controller has a visit.
      return (visit != null) ? visit.getAssignedProvider().getFullName() : defaultProviderName;
  }

  protected String getProviderSpecialty() {
      VisitImpl visit = controller.getVisit();
      // Returns an empty string until the controller has a visit.
      return (visit != null) ? visit.getAssignedProvider().getSpecialty().getName() : "";
  }

  private void handleUserTimeout() {
    // The connection error is flagged on both paths before the asynchronous timeout handling runs.
    participantState.setConnectionError(true);

    if (ivrEnabled) {
      // With IVR enabled, a callback is offered before the IVR timeout notice is delivered
      // asynchronously.
      participantState.setCallbackRequested(true);
      runAsync(this::handleIvrTimeout);
    } else {
      runAsync(this::handleConferenceTimeout);
    }
  }

  private void handleConferenceTimeout() throws Exception {
    participantState.onConferenceTimeout();
  }

  private void handleRequiredParticipantLeft() throws Exception {
    participantState.onRequiredParticipantLeft(getProviderFullName());
  }

  private void handleUserEndedVisit() throws Exception {
    participantState.onUserEndedVisit();
  }

  //Services Response
  private void handleResponse(Object data) throws Exception {
    // Receives items from the stream subscribed in subscribeToConfig; any item that is not a
    // ServiceResponse makes the cast throw ClassCastException.
    onVisitDataChanged((ServiceResponse) data);
  }

  private void onVisitDataChanged(ServiceResponse response) {
    // The base class handles every response first; the numeric request type then picks one
    // handler, and types 6, 9 or any other value only log.
    super.handleServiceResponse(response);

    switch (response.getRequestType()) {
      case 0:
        handleVisitState(response.getVisit());
        break;
      case 1:
        onEndVisitResult(response);
        break;
      case 2:
        onSendConnectedResult(response);
        break;
      case 3:
        onSendMetricsResult(response);
        break;
      case 4:
        onConfirmExtensionResult(response);
        break;
      case 5:
        onCancelVisitResult(response);
        break;
      case 7:
        onInviteGuestsResult(response);
        break;
      case 8:
        onIvrInitiatedResult(response);
        break;
      case 10:
        onWrapUpResult(response);
        break;
      case 11:
        onGuestInvitesResult(response);
        break;
      default:
        logEvent("onDataChanged - unknown request type");

    }
  }

  private void onGuestInvitesResult(ServiceResponse response) {
    if (checkResponse(response, "get guest invites error")) {
      log("get guest invites ok");
      // The result is cast unchecked to a list of GuestInvite.
      List<GuestInvite> invites = (List<GuestInvite>) response.getResult();
      List<String> emails = new ArrayList<>();
      // Only selected invites add an email; for example, three invites with two selected give two
      // emails.
      for (GuestInvite invite : invites) {
        if (invite.isSelected()) {
          emails.add(invite.getEmail());
        }
      }
      guestInviteList.setInvitees(emails);
      // The same slots object is posted again so observers re-read the updated invitees.
      guestInvitesLiveData.setValue(guestInviteList);
    } else {
      conferenceAlerts.showGuestInvitesError();
    }
  }

  private void onIvrInitiatedResult(ServiceResponse response) {
    if (checkResponse(response, "IVR initiated error")) {
      log("IVR initiated ok");
      createEndVisitNavigator().showIvrInitiated();
    } else {
      // On failure the callback-requested flag is set back to true alongside the error alert.
      this.participantState.setCallbackRequested(true);
      conferenceAlerts.showIvrError();
    }
  }


  private void finishVisit() {
    // Reached only after a successful end-visit response; stopVisit resets the controller instead.
    controller.cleanup();
  }

  private void onFinishVisitCalled(String state) {
    logFinish("Finish Visit Called. EndReason: " + state);
    // Member cancel and disconnect reasons, provider or assistant declines and normal ends each
    // have a screen; any other end reason falls to provider gone.
    switch (state) {
      case "MEMBER_CANCEL":
      case "MEMBER_DISCONNECT_PRE_THRESHOLD":
      case "MEMBER_FORCED_DISCONNECT":
        log("consumer canceled or disconnected");
        if (permissionsDenied) {
          createEndVisitNavigator().showConsumerCanceled();
        } else {
          createEndVisitNavigator().showConsumerDisconnected();
        }
        break;
      case "PROVIDER_DECLINE":
      case "ASSISTANT_DECLINE":
        log("provider or assistant declined");
        createEndVisitNavigator().showProviderDeclined();
        break;
      case "MEMBER_END":
      case "MEMBER_DISCONNECT_POST_THRESHOLD":
      case "ENGAGEMENT_EXPIRED":
      case "PROVIDER_END":
        log("consumer or provider ended or expired - go to wrap up");
        // Metrics are recorded before wrap-up; providerEverConnected then picks between the two
        // wrap-up screens.
        sendMetrics();
        if (providerEverConnected.get()) {
          createEndVisitNavigator().showWrapUpAfterProviderEnd();
        } else {
          createEndVisitNavigator().showWrapUp();
        }
        break;
      default:
        log("provider gone (catch-all)");
        // anything not known goes to provider gone
        createEndVisitNavigator().showProviderGone();
        break;
    }

  }

  private void onWrapUpResult(ServiceResponse response) {
    if (checkResponse(response, "wrap up error")) {
      log("wrap up ok");
      // The end reason of the returned visit decides the final screen.
      onFinishVisitCalled(response.getVisit().getEndReason());
    } else {
      createEndVisitNavigator().showErrorScreen();
    }
  }

  private void onSendMetricsResult(ServiceResponse response) {
    if (checkResponse(response, "send metrics error")) {
      log("send metrics ok");
    }
  }

  private void onSendConnectedResult(ServiceResponse response) {
    if (checkResponse(response, "send connected error")) {
      log("send connected ok");
    }
  }

  private void onConfirmExtensionResult(ServiceResponse response) {
    // Only success confirms the paid extension; failure shows an extension error and leaves the
    // extension unconfirmed.
    if (checkResponse(response, "confirm extension error")) {
      log("confirm extension ok");
      this.paidExtensionLiveData.confirm();
    } else {
      conferenceAlerts.showExtensionError();
    }

  }

  private void onInviteGuestsResult(ServiceResponse response) {
    if (checkResponse(response, "invite guests error")) {
      log("invite guests ok");
    }
    // The status is posted whether or not the request succeeded, and 0 means success as in
    // checkResponse.
    inviteCountLiveData.setValue(response.getStatus());
  }

  private void sendMetrics() {
    log("send metrics");
    // Used on end, leave, join, start and disconnect events, so several snapshots of the same
    // metrics object may be recorded.
    controller.recordPlayerMetrics(this.playerMetrics);
  }

  private void onCancelVisitResult(ServiceResponse response) {
    if (checkResponse(response, "cancel visit error")) {
      log("cancel visit ok");
    }
    // go to visit failed regardless
    log("set visit failed");
    createEndVisitNavigator().showVisitFailed();
  }

  private void onEndVisitResult(ServiceResponse response) {
    // Success cleans up the controller; failure shows the error screen without cleanup.
    if (checkResponse(response, "end visit error")) {
      log("end visit ok");
      finishVisit();
    } else {
      createEndVisitNavigator().showErrorScreen();
    }
  }


  private void stopVisit() {
    controller.reset();
  }
  private void handleVisitState(VisitImpl info) {
    // An ended visit disables the conference view and picks an end screen from its end reason;
    // otherwise the provider id goes to the view and alerts are checked on each state update.
    if (info.isEnded()) {
      conferenceView.setEnabled(false);
      onFinishVisitCalled(info.getEndReason());
    } else {
      ConferenceParticipant providerParticipant = info.getConference() != null ? info.getConference().getProvider() : null;
      if (providerParticipant != null) {
        // A missing participant id is replaced by the placeholder "unknownProviderId".
        String providerId = (providerParticipant.getParticipantId() != null)
            ? providerParticipant.getParticipantId() : "unknownProviderId";
        conferenceView.setProviderId(providerId);
        log(info.getStatus());
      } else {
        log("conference provider participant not set");
      }
      showAlertsIfNeeded();
    }
  }

  /**
   * Any non-zero status counts as failure, and errorMessage prefixes the logged server error.
   */
  private boolean checkResponse(ServiceResponse response, String errorMessage) {
    // status 0 means success
    if (response.getStatus() == 0) {
      return true;
    }
    // On failure the message and the server error are logged.
    log(errorMessage + ": " + response.getError());
    return false;
  }

  private void sendConnected(boolean connected, String vendorId) {
    log("send connected: " + connected + ", vendorId: " + vendorId);
    // onConferenceStarted passes the media id here as the vendor id.
    controller.updateStatus(connected, vendorId);
  }

  @Override
  public void onInviteGuestClicked(View view) {
    log("onInviteGuestTapped");
    openInviteGuests();
  }

  private void openInviteGuests() {
    controller.begin();
  }

  private void applyScalingType(String type) {
    // Only the MOBILE type changes the scaling; any other value, including null, leaves the
    // renderer setting unchanged.
    if ("MOBILE".equals(type)) {
      conferenceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }
  }


  /**
   * Ignores the requested class and returns a new VisitViewModel built from the stored application
   * and config on each call.
   */
  public static class VisitViewModelFactory implements ViewModelProvider.Factory {
    private Application application;
    private VideoConfig videoConfig;

    public VisitViewModelFactory(Application application, VideoConfig videoConfig) {
      this.application = application;
      this.videoConfig = videoConfig;
    }

    @Override
    public VisitViewModel create(Class modelClass) {
      return new VisitViewModel(application, videoConfig);
    }
  }


  @Override
  protected String getLogTag() {
    return TAG;
  }

  @Override
  protected void subscribeToConfig(VideoConfig config) {
    super.subscribeToConfig(config);
    // The stream subscription is kept in subscriptions alongside those from the base class, and
    // each emitted item goes to handleResponse.
    subscriptions.add(controller.startConference(config).subscribe(this::handleResponse));
    // Reads the type from the config's callback config, so that config must be present.
    applyScalingType(config.getCallbackConfig().getType());
  }

  @Override
  public void onConferenceRequiredParticipantLeft(ConferencePlayerMetrics playerMetrics) {
    super.onConferenceRequiredParticipantLeft(playerMetrics);
    // The departure notice runs asynchronously, metrics are recorded, and the flag is then set for
    // the base class's participant logic.
    runAsync(this::handleRequiredParticipantLeft);
    sendMetrics();
    requiredParticipantLeft.set(true);
  }

  @Override
  public void onConferenceAllRequiredParticipantsJoined(ConferencePlayerMetrics playerMetrics) {
    super.onConferenceAllRequiredParticipantsJoined(playerMetrics);
    // required participants have joined
    sendMetrics();
    // Metrics are recorded before the conference and participant states are refreshed.
    updateConferenceState();
    updateParticipantsState();
  }

  @Override
  public void onJoinedConference(String mediaId, ConferencePlayerMetrics playerMetrics) {
    super.onJoinedConference(mediaId, playerMetrics);
    sendMetrics();
  }

  @Override
  public void onConferenceStarted(String mediaId, ConferencePlayerMetrics playerMetrics) {
    super.onConferenceStarted(mediaId, playerMetrics);
    // The media id is sent as the vendor id when reporting connected, followed by recording
    // metrics and refreshing state.
    sendConnected(true, mediaId);
    sendMetrics();
    updateConferenceState();
    speakerInfo.setSpeaker(getProviderFullName(), getProviderSpecialty());
    VisitImpl info = controller.getVisit();
    if (info != null) {
      // The visit's video-disabled flag is applied only once the controller has a visit.
      mediaController.setVideoEnabled(!info.isVideoDisabled());
    }
  }

  @Override
  public void onConferenceDisconnected(ConferencePlayerMetrics playerMetrics) {
    super.onConferenceDisconnected(playerMetrics);
    sendMetrics();
  }

  @Override
  public void onConferenceSpeakerChanged(String speakerId, String speakerName) {
    super.onConferenceSpeakerChanged(speakerId, speakerName);
    // A null speaker id or a missing visit leaves the speaker info unchanged.
    if (speakerId != null) {
      VisitImpl info = controller.getVisit();
      if (info != null) {
        ConferenceParticipant providerParticipant = info.getConference() != null ? info.getConference().getProvider() : null;
        // A match with the provider participant shows the provider's name and specialty; any other
        // speaker shows the given name with no specialty.
        if (speakerId.equals(providerParticipant != null ? providerParticipant.getParticipantId() : null)) {
          speakerInfo.setSpeaker(getProviderFullName(), getProviderSpecialty());
        } else {
          speakerInfo.setSpeaker(speakerName, null);
        }
      }
    }
  }
}
