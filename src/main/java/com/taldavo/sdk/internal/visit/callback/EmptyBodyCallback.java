/*
 * Callback for requests whose body is ignored. Each response, successful or not, ends in one
 * notifyStatus call: 0 on success, or 1 on an HTTP error after the error body is logged.
 */
package com.taldavo.sdk.internal.visit.callback;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.visit.controller.VisitController;

import retrofit2.Call;
import retrofit2.Response;

public class EmptyBodyCallback<T> extends BaseRetrofitCallback<T> {

    public EmptyBodyCallback(VisitController controller, int requestType, String requestDesc) {
        super(controller, requestType, requestDesc);
    }

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        int status = 0;

        if (response.isSuccessful()) {
            logSuccess();
        } else {
            status = 1;
            logErrorResponse(response);
        }

        notifyStatus(status);
    }
}
