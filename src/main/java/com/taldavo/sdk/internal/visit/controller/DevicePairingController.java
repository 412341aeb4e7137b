/*
 * Builds a VisitService through VisitController.createService and sends two GET requests keyed by
 * the visit id. Both requests go through one shared adapter, forward, which turns every Retrofit
 * outcome into exactly one call on the caller's SDKCallback. No state is kept between calls, so
 * the requests may be made in any order and several may be in flight at once.
 */
package com.taldavo.sdk.internal.visit.controller;

import androidx.annotation.NonNull;

import com.taldavo.sdk.entity.SDKError;
import com.taldavo.sdk.entity.visit.Visit;
import com.taldavo.sdk.internal.entity.tytoLiveStream.DeviceResponseWrapper;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.manager.SDKCallback;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the platform server for a visit's device: the device response that the QR code is built
 * from, and the device's pairing status. Answers reach the callbacks on the main thread; an error
 * response or a failure to reach the server reaches onFailure.
 */
public class DevicePairingController {

    private final VisitService service;

    public DevicePairingController(VideoConfig config) {
        // The service posts its callbacks to the main looper, which is why the SDKCallback runs on
        // the main thread.
        service = VisitController.createService(config, VisitService.class);
    }

    public void fetchDeviceResponse(@NonNull Visit visit, @NonNull SDKCallback<DeviceResponseWrapper, SDKError> callback) {
        service.getDeviceResponse(visit.getId()).enqueue(forward(callback));
    }

    public void fetchPairingStatus(@NonNull Visit visit, @NonNull SDKCallback<DeviceResponseWrapper, SDKError> callback) {
        service.getDevicePairingStatus(visit.getId()).enqueue(forward(callback));
    }

    private static Callback<DeviceResponseWrapper> forward(SDKCallback<DeviceResponseWrapper, SDKError> callback) {
        return new Callback<DeviceResponseWrapper>() {
            @Override
            public void onResponse(@NonNull Call<DeviceResponseWrapper> call, @NonNull Response<DeviceResponseWrapper> response) {
                // Only an HTTP 2xx counts as success; any other code, say 404, reaches the
                // callback as an IOException reading "device request failed: HTTP 404".
                if (response.isSuccessful()) {
                    callback.onResponse(response.body(), null);
                } else {
                    callback.onFailure(new IOException("device request failed: HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<DeviceResponseWrapper> call, @NonNull Throwable t) {
                callback.onFailure(t);
            }
        };
    }
}
