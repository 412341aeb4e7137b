/*
 * Handles the response to a guest invites request. On success it passes the invites from the
 * wrapper body to the controller's onGuestInvitesReceived, along with the requestType. On an HTTP
 * error it reports status 1 and logs the error body.
 */
package com.taldavo.sdk.internal.visit.callback;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.visit.controller.ConferenceController;
import com.taldavo.sdk.internal.entity.wrapper.GuestInvitesWrapper;

import retrofit2.Call;
import retrofit2.Response;

public class GuestInvitesCallback extends BaseRetrofitCallback<GuestInvitesWrapper> {
    /**
     * Only a ConferenceController is accepted here, so the cast of the inherited controller field
     * in onResponse matches what was passed.
     */
    public GuestInvitesCallback(ConferenceController controller, int requestType, String label) {
        super(controller, requestType, label);
    }

    @Override
    public void onResponse(@NonNull Call<GuestInvitesWrapper> call, @NonNull Response<GuestInvitesWrapper> response) {
        if (response.isSuccessful()) {
            logSuccess();
            ((ConferenceController) controller).onGuestInvitesReceived(response.body().getGuestInvites(), requestType);
        } else {
            notifyStatus(1);
            logErrorResponse(response);
        }
    }
}
