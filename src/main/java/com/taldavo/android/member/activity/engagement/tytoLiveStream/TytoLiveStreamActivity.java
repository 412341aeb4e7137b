/*
 * Runs the whole setup in one activity: the SSID fragment fills android.R.id.content, and the
 * outcome it reports back becomes this activity's result for whoever started it.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Start of the Tyto Live Stream setup: shows the network screen and, as the screens' setup
 * listener, ends setup when they report the outcome.
 */
public class TytoLiveStreamActivity extends AppCompatActivity implements TytoLiveStreamSsidFragment.TytoSetupListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TytoLiveStreamSsidFragment ssidFragment = TytoLiveStreamSsidFragment.getInstance();
        // Set before the add is committed, so the listener is in place once the fragment's
        // lifecycle starts.
        ssidFragment.setListener(this);
        // The fragment's LOG_TAG doubles as its fragment tag, so it can be looked up by that tag
        // later.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ssidFragment, TytoLiveStreamSsidFragment.LOG_TAG)
                .commit();
    }

    /**
     * Ends setup: a null error means cancelled, anything else (the connected screen passes "")
     * means paired.
     */
    @Override
    public void onTytoDevicePaired(String error) {
        setResult(error == null ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
