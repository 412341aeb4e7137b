/*
 * Holds the network credentials and connection status entered during device pairing, and adapts
 * two DevicePairingController requests into caller-facing SDKCallback results. fetchDeviceResponse
 * passes a response through only when it carries both IDs; otherwise the caller gets onFailure.
 * fetchPairingStatus converts the raw response into a DevicePairingStatusImpl. Controller-level
 * onFailure calls are forwarded unchanged in both. The string fields are plain state with getters
 * and setters, and the fetch methods do not read them.
 */
package com.taldavo.sdk.internal.visit.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldavo.sdk.entity.SDKError;
import com.taldavo.sdk.entity.device.DevicePairingStatus;
import com.taldavo.sdk.entity.visit.Visit;
import com.taldavo.sdk.internal.visit.controller.DevicePairingController;
import com.taldavo.sdk.internal.entity.device.DevicePairingStatusImpl;
import com.taldavo.sdk.internal.entity.tytoLiveStream.DevicePairingResponse;
import com.taldavo.sdk.internal.entity.tytoLiveStream.DeviceResponseWrapper;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.manager.SDKCallback;

public class DevicePairingViewModel {

    private String connectionStatus;

    private String networkSsid;

    private String networkPassword;
    /**
     * Created once in the constructor from the given config and used by both fetch methods.
     */
    private DevicePairingController controller;


    public DevicePairingViewModel(VideoConfig config) {

        // The connection status starts as "not Connected". networkPassword and networkSsid stay
        // null until their setters run.
        this.connectionStatus = "not Connected";
        controller = new DevicePairingController(config);
    }


    public void fetchDeviceResponse(@NonNull Visit visit, @NonNull SDKCallback<DeviceResponseWrapper, SDKError> callback) {

        controller.fetchDeviceResponse(visit, new SDKCallback<DeviceResponseWrapper, SDKError>() {
            @Override
            public void onResponse(@Nullable DeviceResponseWrapper response, @Nullable SDKError error) {

                // Success requires both a device ID and a session ID. Otherwise the caller gets
                // onFailure, with the SDKError from the controller, if any, as its message.
                if (response != null && response.getResponse().getDeviceId() != null && response.getResponse().getSessionId() != null) {
                    // Any error the controller passed alongside a valid response is dropped, and
                    // null is sent instead.
                    callback.onResponse(response, null);
                } else {
                    // When error is null the Throwable is built with a null message, so callers
                    // cannot rely on getMessage() returning text.
                    Throwable t = new Throwable(error != null ? error.toString() : null);
                    callback.onFailure(t);

                }
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                callback.onFailure(t);
            }

        });
    }
    public String getNetworkPassword() {

        return this.networkPassword;
    }

    public String getNetworkSsid() {

        return this.networkSsid;
    }

    public void setConnectionStatus(String status) {
        this.connectionStatus = status;
    }

    public void setNetworkPassword(String networkPassword) {
        // After this runs the field is never null, though it stays null until this setter is first
        // called.
        if (networkPassword.length() > 0) {
            this.networkPassword = networkPassword;
        } else {
            this.networkPassword = "";
        }
    }

    public void setNetworkSsid(String networkSsid) {
        // Same rule as setNetworkPassword: empty input becomes "", and a null argument is not
        // accepted.
        if (networkSsid.length() > 0) {
            this.networkSsid = networkSsid;
        } else {
            this.networkSsid = "";
        }
    }

    public String getConnectionStatus() {
        return this.connectionStatus;
    }

    public void fetchPairingStatus(@NonNull Visit visit, @NonNull SDKCallback<DevicePairingStatus, SDKError> callback) {

        controller.fetchPairingStatus(visit, new SDKCallback<DeviceResponseWrapper, SDKError>() {
            @Override
            public void onResponse(@Nullable DeviceResponseWrapper response, @Nullable SDKError error) {

                DevicePairingStatusImpl devicePairingStatusImpl = new DevicePairingStatusImpl();

                // Without a response (or its inner response) the caller gets no status and the
                // error.
                if (response == null || response.getResponse() == null) {
                    callback.onResponse(null, error);
                    return;
                }
                DevicePairingResponse devicePairingResponse = response.getResponse();
                // The online flag is copied as given, independently of the pairing status mapped
                // below.
                devicePairingStatusImpl.setDeviceOnline(devicePairingResponse.getIsDeviceOnline());

                // The comparison is exact and case-sensitive. Only PAIRED and PREVIOUSLY_PAIRED
                // are kept; any other value, for example "paired" in lowercase, maps to
                // NOT_PAIRED.
                if (devicePairingResponse.getDevicePairingStatus().equals("PAIRED")) {
                    devicePairingStatusImpl.setPairingStatus("PAIRED");
                } else if (devicePairingResponse.getDevicePairingStatus().equals("PREVIOUSLY_PAIRED")) {
                    devicePairingStatusImpl.setPairingStatus("PREVIOUSLY_PAIRED");
                } else {
                    devicePairingStatusImpl.setPairingStatus("NOT_PAIRED");
                }
                // Once the inner response exists the caller gets a status with a null error, even
                // if the controller also passed an error.
                callback.onResponse(devicePairingStatusImpl, null);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                callback.onFailure(t);
            }

        });
    }
}
