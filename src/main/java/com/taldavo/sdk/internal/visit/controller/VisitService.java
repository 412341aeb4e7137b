/*
 * Retrofit turns each method into an HTTP call relative to the base URL from VideoConfig. Visit
 * requests are addressed by visit id and participant requests by participant id. Methods returning
 * Call<Void> discard the response body. The Map bodies are written as JSON objects by the Gson
 * converter, so each map key becomes a JSON field.
 */
package com.taldavo.sdk.internal.visit.controller;

import com.taldavo.sdk.internal.entity.tytoLiveStream.DeviceResponseWrapper;
import com.taldavo.sdk.internal.entity.visit.VideoParticipantImpl;
import com.taldavo.sdk.internal.entity.visit.VisitImpl;
import com.taldavo.sdk.internal.entity.wrapper.ChatReportWrapper;
import com.taldavo.sdk.internal.entity.wrapper.EntityWrapper;
import com.taldavo.sdk.internal.entity.wrapper.GuestInvitesWrapper;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The platform server's visit requests.
 */
public interface VisitService {

    /**
     * Answers with the visit inside an EntityWrapper; wrapUp answers the same way.
     */
    @GET("visits/{visitId}")
    Call<EntityWrapper<VisitImpl>> getVisit(@Path("visitId") String visitId);

    @POST("visits/{visitId}/end")
    Call<Void> endVisit(@Path("visitId") String visitId);

    /**
     * The map is sent as the request body unchanged; its keys are chosen by the caller.
     */
    @POST("visits/{visitId}/connected")
    Call<Void> sendConnected(@Path("visitId") String visitId, @Body Map<String, Object> connected);

    @POST("visits/{visitId}/metrics")
    Call<Void> sendMetrics(@Path("visitId") String visitId, @Body Map<String, Object> metrics);

    @POST("visits/{visitId}/extension")
    Call<Void> confirmExtension(@Path("visitId") String visitId);

    @POST("visits/{visitId}/cancel")
    Call<Void> cancelVisit(@Path("visitId") String visitId);

    @GET("visits/{visitId}/chat-report")
    Call<ChatReportWrapper> getChatReport(@Path("visitId") String visitId);

    @POST("visits/{visitId}/invites")
    Call<Void> inviteGuests(@Path("visitId") String visitId, @Body Map<String, Object> invitees);

    @POST("visits/{visitId}/ivr")
    Call<Void> initiateIvr(@Path("visitId") String visitId);

    @POST("visits/{visitId}/status")
    Call<Void> updateVisit(@Path("visitId") String visitId, @Body Map<String, Object> status);

    @POST("visits/{visitId}/wrap-up")
    Call<EntityWrapper<VisitImpl>> wrapUp(@Path("visitId") String visitId);

    @GET("visits/{visitId}/invites")
    Call<GuestInvitesWrapper> getGuestInvites(@Path("visitId") String visitId);

    /**
     * DevicePairingController uses this request and the next; both answer with the same wrapper
     * type.
     */
    @GET("visits/{visitId}/device")
    Call<DeviceResponseWrapper> getDeviceResponse(@Path("visitId") String visitId);

    @GET("visits/{visitId}/device/status")
    Call<DeviceResponseWrapper> getDevicePairingStatus(@Path("visitId") String visitId);

    /**
     * ParticipantController sends this on start; the participant in the answer supplies the id for
     * the next two requests.
     */
    @POST("visits/{visitId}/participants")
    Call<EntityWrapper<VideoParticipantImpl>> joinParticipant(@Path("visitId") String visitId);

    @POST("participants/{participantId}/commands")
    Call<EntityWrapper<VideoParticipantImpl>> sendParticipantCommand(@Path("participantId") String participantId, @Body Map<String, Object> command);

    @POST("participants/{participantId}/disconnect")
    Call<Void> disconnectParticipant(@Path("participantId") String participantId);
}
