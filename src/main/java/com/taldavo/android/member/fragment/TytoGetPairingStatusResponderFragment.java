/*
 * Asks once per instance for the pairing status. Adding the fragment starts the GET in onCreate.
 * The main-thread callback reduces every outcome to a status string, an HTTP code and an online
 * flag, and report then removes the fragment and hands all three to the listener. A null status
 * with code 0 only comes from onFailure, meaning no answer arrived. A null status with a nonzero
 * code means the server did answer.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Headless fragment that asks the platform server for the pairing status of the member's current
 * code, reports the answer or the failure to its listener on the main thread and then removes
 * itself.
 */
public class TytoGetPairingStatusResponderFragment extends Fragment {

    /**
     * Must be set before the fragment is added, since report calls it directly.
     */
    private PairingStatusListener listener;

    public static TytoGetPairingStatusResponderFragment newInstance() {
        return new TytoGetPairingStatusResponderFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TytoPairingService.create(requireContext()).getPairingStatus().enqueue(new Callback<TytoPairingService.PairingStatus>() {
            @Override
            public void onResponse(@NonNull Call<TytoPairingService.PairingStatus> call, @NonNull Response<TytoPairingService.PairingStatus> response) {
                TytoPairingService.PairingStatus body = response.body();
                if (response.isSuccessful() && body != null) {
                    // The real code, such as 200, is passed on success too, so errorCode is not
                    // zero on success.
                    report(body.pairingStatus, response.code(), body.online);
                } else {
                    // An error answer, or a 2xx one without a body, reports the device offline
                    // with the actual HTTP code, for example 401 together with a null status.
                    report(null, response.code(), false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TytoPairingService.PairingStatus> call, @NonNull Throwable t) {
                // No answer, so no HTTP status code.
                report(null, 0, false);
            }
        });
    }

    /**
     * Only a responder still added reports; one whose screen has gone stays silent.
     */
    private void report(String pairingStatus, int errorCode, boolean online) {
        if (!isAdded()) {
            return;
        }
        // commit only schedules the removal, and the listener runs right after in the same
        // main-thread turn, so a listener that starts another poll adds a new instance while this
        // one is still leaving.
        getParentFragmentManager().beginTransaction().remove(this).commit();
        listener.onPairingStatusReceived(pairingStatus, errorCode, online);
    }

    public void setListener(PairingStatusListener listener) {
        this.listener = listener;
    }

    public interface PairingStatusListener {
        /**
         * @param pairingStatus the status, such as "PAIRED", or null when the request failed
         * @param errorCode the HTTP status code of the answer, 0 when there was none
         * @param online whether the paired device is online
         */
        void onPairingStatusReceived(String pairingStatus, int errorCode, boolean online);
    }
}
