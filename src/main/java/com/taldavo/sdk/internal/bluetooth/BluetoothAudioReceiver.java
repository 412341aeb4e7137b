/*
 * Turns Android broadcasts about Bluetooth headset connection, wired headset plugging and SCO
 * audio state into calls on one AudioStateListener. onReceive routes each intent by its action to
 * a handler. The handler reads the state extra, logs a readable description, and passes the raw
 * value or a plug flag to the listener. The listener is given once at construction and shared by
 * all handlers. Any other action is only logged.
 */
package com.taldavo.sdk.internal.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.taldavo.sdk.internal.util.AppLogger;

public class BluetoothAudioReceiver extends BroadcastReceiver {

    /**
     * Fully qualified class name, passed as the tag in the connection, SCO and unknown-action log
     * calls.
     */
    private static final String logTag = BluetoothAudioReceiver.class.getName();

    /**
     * Target for all three handler callbacks; it is assigned only in the constructor and called
     * synchronously inside onReceive.
     */
    private AudioStateListener listener;


    public BluetoothAudioReceiver(AudioStateListener listener) {
        this.listener = listener;
    }

    /**
     * Handle a Bluetooth connection state update.
     *
     * @param intent Intent
     */
    private void handleConnectionStateChanged(@NonNull Intent intent) {
        AppLogger.info("AUDIO", logTag, "Bluetooth Connection State Changed");

        String state = "Bluetooth Connection State: ";
        // A missing extra reads as STATE_DISCONNECTED, so the listener is told of a disconnect
        // rather than getting no call.
        int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                state += "Connected";
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                state += "Disconnected";
                break;

            case BluetoothProfile.STATE_CONNECTING:
                state += "Connecting";
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                state += "Disconnecting";
                break;

            default:
                state += "Unknown State";
                break;
        }

        // Only values outside the four known states log at error level; the listener below still
        // receives the raw value either way.
        if (state.contains("Unknown State"))
            AppLogger.error("AUDIO", logTag, state);
        else
            AppLogger.debug("AUDIO", logTag, state);
        listener.onConnectionStateChanged(connectionState);
    }

    /**
     * Handle an SCO state update.
     *
     * @param intent Intent
     */
    private void handleScoStateChanged(@NonNull Intent intent) {
        AppLogger.info("AUDIO", logTag, "Bluetooth SCO State Updated");

        String state = "Bluetooth SCO State: ";
        // A missing extra defaults to SCO_AUDIO_STATE_DISCONNECTED.
        int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        switch (scoState) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                state += "Connected";
                break;

            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                state += "Connecting";
                break;

            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                state += "Disconnected";
                break;

            case AudioManager.SCO_AUDIO_STATE_ERROR:
                state += "Error";
                break;

            default:
                state += "Unknown State";
                break;
        }

        // SCO_AUDIO_STATE_ERROR and unrecognised values both log at error level, and the raw int
        // still reaches onScoStateChanged.
        if (state.contains("Unknown State") || state.contains("Error"))
            AppLogger.error("AUDIO", logTag, state);
        else
            AppLogger.debug("AUDIO", logTag, state);
        listener.onScoStateChanged(scoState);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        switch (action) {
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                handleConnectionStateChanged(intent);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                handleHeadsetPlug(intent);
                break;
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                handleScoStateChanged(intent);
                break;
            default:
                AppLogger.debug("AUDIO", logTag, "Unknown broadcast received: " + action);
                break;
        }
    }

    private void handleHeadsetPlug(@NonNull Intent intent) {
        // A "state" extra of 0 means unplugged, and a missing extra also counts as unplugged; any
        // nonzero value, such as 1, yields onHeadsetPlugged(true).
        boolean headsetUnplugged = intent.getIntExtra("state", 0) == 0;
        AppLogger.debug("AUDIO", "HeadsetUnplugged: " + headsetUnplugged);
        listener.onHeadsetPlugged(!headsetUnplugged);
    }

    /**
     * Connection and SCO states arrive as the raw platform int constants, unmapped.
     */
    public interface AudioStateListener {
        void onConnectionStateChanged(int connectionState);

        void onHeadsetPlugged(boolean pluggedIn);

        void onScoStateChanged(int scoState);
    }
}
