/*
 * Formats the current speaker's display text and publishes it with setValue, so setSpeaker must
 * run on the main thread.
 */
package com.taldavo.sdk.internal.visitconsole.state;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Who is speaking in the conference: a name, with a specialty where one is known.
 */
public class SpeakerInfo {
    private final MutableLiveData<String> speaker = new MutableLiveData<>();

    public LiveData<String> getSpeakerLiveData() {
        return speaker;
    }

    public void setSpeaker(String name, String specialty) {
        // A name N with specialty S gives "N, S"; with a null or empty specialty, the name is
        // shown alone.
        speaker.setValue(specialty == null || specialty.isEmpty() ? name : name + ", " + specialty);
    }
}
