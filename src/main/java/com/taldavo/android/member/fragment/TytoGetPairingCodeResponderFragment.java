/*
 * Fetches one pairing code per instance. The request starts in onCreate, so a caller sets the
 * listener first and then adds the fragment. The callback runs on the main thread, as
 * TytoPairingService.create arranges, and calls report, which removes the fragment and passes on
 * either a code or an error text. A new code needs a new instance added.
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
 * Headless fragment that asks the platform server for a new pairing code, reports the answer or
 * the failure to its listener on the main thread and then removes itself.
 */
public class TytoGetPairingCodeResponderFragment extends Fragment {

    /**
     * Must be set before the fragment is added, since report calls it directly.
     */
    private PairingCodeListener listener;

    public static TytoGetPairingCodeResponderFragment newInstance() {
        return new TytoGetPairingCodeResponderFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent once per instance, from onCreate; the fragment has no view to recreate.
        TytoPairingService.create(requireContext()).getPairingCode().enqueue(new Callback<TytoPairingService.PairingCode>() {
            @Override
            public void onResponse(@NonNull Call<TytoPairingService.PairingCode> call, @NonNull Response<TytoPairingService.PairingCode> response) {
                TytoPairingService.PairingCode body = response.body();
                // A 2xx answer with no body takes the failure branch and reports the HTTP reason
                // phrase.
                if (response.isSuccessful() && body != null) {
                    report(body.pairingCode, null);
                } else {
                    // response.message() is the HTTP reason phrase, which can be empty, since
                    // HTTP/2 answers carry none.
                    report(null, response.message());
                }
            }

            @Override
            public void onFailure(@NonNull Call<TytoPairingService.PairingCode> call, @NonNull Throwable t) {
                // The exception's message may be null, and the listener receives it as is.
                report(null, t.getMessage());
            }
        });
    }

    /**
     * Only a responder still added reports; one whose screen has gone stays silent.
     */
    private void report(String pairingCode, String errorMessage) {
        if (!isAdded()) {
            return;
        }
        // commit only schedules the removal, and the listener is then called in the same
        // main-thread turn.
        getParentFragmentManager().beginTransaction().remove(this).commit();
        listener.onPairingCodeRecieved(pairingCode, errorMessage);
    }

    public void setListener(PairingCodeListener listener) {
        this.listener = listener;
    }

    public interface PairingCodeListener {
        /**
         * @param pairingCode the new code, or null when the request failed
         * @param errorMessage why the request failed, or null
         */
        void onPairingCodeRecieved(String pairingCode, String errorMessage);
    }
}
