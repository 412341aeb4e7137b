/*
 * Generic callback for requests whose body wraps one id-bearing entity. On success it unwraps the
 * entity with getEntity and hands it, with the requestType, to the controller's onEntityReceived.
 * On an HTTP error it reports status 1 and logs the error body; the success path sends no status.
 */
package com.taldavo.sdk.internal.visit.callback;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.visit.controller.VisitController;
import com.taldavo.sdk.internal.entity.AbsIdEntity;
import com.taldavo.sdk.internal.entity.wrapper.EntityWrapper;

import retrofit2.Call;
import retrofit2.Response;

public class EntityCallback<W extends EntityWrapper<V>, V extends AbsIdEntity> extends BaseRetrofitCallback<W> {
    public EntityCallback(VisitController controller, int requestType, String requestDesc) {
        super(controller, requestType, requestDesc);
    }

    @Override
    public void onResponse(@NonNull Call<W> call, @NonNull Response<W> response) {
        if (response.isSuccessful()) {
            logSuccess();

            controller.onEntityReceived(response.body().getEntity(), requestType);
        } else {
            notifyStatus(1);
            logErrorResponse(response);
        }
    }
}
