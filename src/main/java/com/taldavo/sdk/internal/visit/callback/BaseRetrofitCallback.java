/*
 * Shared base for Retrofit callbacks that report the result of one request to a VisitController,
 * tagged with the requestType given at construction. Subclasses implement onResponse using
 * logSuccess, notifyStatus and logErrorResponse. Transport-level failures are handled here for all
 * of them, by logging and calling onRequestFailure.
 */
package com.taldavo.sdk.internal.visit.callback;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.visit.controller.VisitController;
import com.taldavo.sdk.internal.util.AppLogger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseRetrofitCallback<T> implements Callback<T> {

    protected VisitController controller;
    protected int requestType;

    /**
     * Prefix for every log line; logErrorResponse appends the error body text directly after it.
     */
    private String label;

    protected BaseRetrofitCallback(VisitController controller, int requestType, String label) {
        this.controller = controller;
        this.requestType = requestType;
        this.label = label;
    }

    private String getTag() {
        return controller.getTag();
    }

    protected void logErrorResponse(Response<T> response) {
        try {
            AppLogger.debug("VISIT", getTag(), label + response.errorBody().string());
        } catch (IOException e) {
            AppLogger.debug("VISIT", getTag(), "error on safeLogResponseError()" + e.getMessage());
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        AppLogger.debug("VISIT", getTag(), label + " - failed (non-poll)", t);

        // Transport failures go to onRequestFailure with the fixed code 2, separate from the
        // status values subclasses send through notifyStatus.
        controller.onRequestFailure(requestType, 2, t);
    }

    protected void notifyStatus(int status) {
        controller.onRequestStatus(requestType, status);
    }

    protected void logSuccess() {
        AppLogger.debug("VISIT", getTag(), label + " - success");
    }
}
