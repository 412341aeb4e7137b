/*
 * Handles the response to a chat report request. On success it passes the report from the wrapper
 * body to the controller's onChatReportReceived, along with the requestType. On an HTTP error it
 * reports status 1 and logs the error body.
 */
package com.taldavo.sdk.internal.visit.callback;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.visit.controller.ConferenceController;
import com.taldavo.sdk.internal.entity.wrapper.ChatReportWrapper;

import retrofit2.Call;
import retrofit2.Response;

public class ChatReportCallback extends BaseRetrofitCallback<ChatReportWrapper> {
    /**
     * Only a ConferenceController is accepted here, so the cast of the inherited controller field
     * in onResponse matches what was passed; the success path calls no notifyStatus.
     */
    public ChatReportCallback(ConferenceController controller, int requestType, String requestDesc) {
        super(controller, requestType, requestDesc);
    }

    @Override
    public void onResponse(@NonNull Call<ChatReportWrapper> call, @NonNull Response<ChatReportWrapper> response) {
        if (response.isSuccessful()) {
            logSuccess();
            ((ConferenceController) controller).onChatReportReceived(response.body().getChatReport(), requestType);
        } else {
            notifyStatus(1);
            logErrorResponse(response);
        }
    }
}
