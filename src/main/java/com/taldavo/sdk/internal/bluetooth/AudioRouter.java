/*
 * Keeps one AudioManager routed as three event streams arrive in any order. It remembers only
 * whether a wired headset is plugged in, so that when Bluetooth SCO audio drops it can fall back
 * to the headset or the speaker. A Bluetooth connection only asks for SCO; the route switches once
 * SCO reports itself connected.
 */
package com.taldavo.sdk.internal.bluetooth;

import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

/**
 * Routes a visit's audio as the headset and Bluetooth events say: the speaker when nothing is
 * attached, the wired headset when plugged in, a Bluetooth headset over SCO once it connects.
 */
public class AudioRouter implements BluetoothAudioReceiver.AudioStateListener {

    private final AudioManager audioManager;
    /**
     * Starts false, which matches the speakerphone the constructor turns on.
     */
    private boolean headsetPlugged;

    public AudioRouter(AudioManager audioManager) {
        this.audioManager = audioManager;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    @Override
    public void onConnectionStateChanged(int connectionState) {
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            audioManager.startBluetoothSco();
        } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            audioManager.stopBluetoothSco();
        }
    }

    @Override
    public void onHeadsetPlugged(boolean pluggedIn) {
        headsetPlugged = pluggedIn;
        // While SCO carries the audio, a plug event only updates headsetPlugged; the route is
        // worked out again when SCO disconnects.
        if (!audioManager.isBluetoothScoOn()) {
            audioManager.setSpeakerphoneOn(!pluggedIn);
        }
    }

    @Override
    public void onScoStateChanged(int scoState) {
        if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
        } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(!headsetPlugged);
        }
    }
}
