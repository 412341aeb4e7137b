/*
 * Declares the two Retrofit calls the responder fragments make and the Gson shapes of their
 * answers. create builds a new client on every call, reading the base URL from resources and
 * posting callbacks to the main looper.
 */
package com.taldavo.android.member.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldavo.android.member.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The platform server's endpoints for the member's Tyto device pairing.
 */
interface TytoPairingService {

    /** Issues a new pairing code for the member, which becomes the member's current code. */
    @POST("member/tyto/pairingCode")
    Call<PairingCode> getPairingCode();

    /** Pairing status of the member's current code. */
    @GET("member/tyto/pairingStatus")
    Call<PairingStatus> getPairingStatus();

    class PairingCode {
        /**
         * Gson fills it from the JSON field of the same name; it stays null when the answer lacks
         * it.
         */
        String pairingCode;
    }

    class PairingStatus {
        String pairingStatus;
        /**
         * Stays false when the answer has no online field.
         */
        boolean online;
    }

    /**
     * Service at the platform_server_url setting, calling back on the main thread.
     */
    static TytoPairingService create(Context context) {
        // Retrofit hands every callback to this Handler, so the fragments' onResponse, onFailure
        // and report run on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.platform_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(TytoPairingService.class);
    }
}
