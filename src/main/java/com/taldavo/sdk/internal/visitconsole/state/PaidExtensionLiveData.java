/*
 * Holds the extension offer alert as its LiveData value, beside two flags about the offer. The
 * alert is put up by setting the value elsewhere; this class only takes it down, by setting null.
 * Because it uses setValue, these methods must run on the main thread.
 */
package com.taldavo.sdk.internal.visitconsole.state;

import androidx.lifecycle.MutableLiveData;

import com.taldavo.sdk.internal.visitconsole.data.ExtensionOfferAlert;

/**
 * The paid extension offer that the console shows: whether it has been offered, and whether the
 * user chose it and the server confirmed it.
 */
public class PaidExtensionLiveData extends MutableLiveData<ExtensionOfferAlert> {
    private boolean offered;
    private boolean chosen;

    public boolean isOffered() {
        return offered;
    }

    /**
     * Marks the offer as made; withdrawing it also takes the alert down.
     */
    public void setOffered(boolean offered) {
        this.offered = offered;
        if (!offered) {
            setValue(null);
        }
    }

    public boolean isChosen() {
        return chosen;
    }

    /**
     * The server confirmed the extension: the offer is taken down.
     */
    public void confirm() {
        // Only the chosen flag changes here; offered keeps whatever value it had.
        chosen = true;
        setValue(null);
    }
}
