/*
 * Holds one number, copied from the visit when the offer is made, for the console's offer text.
 */
package com.taldavo.sdk.internal.visitconsole.data;

import com.taldavo.sdk.entity.visit.Visit;

/**
 * The offer of a paid extension of a visit, with the minutes left when it was made.
 */
public class ExtensionOfferAlert {
    private final int remainingMinutes;

    public ExtensionOfferAlert(Visit visit) {
        // Later changes to the visit do not alter this value.
        this.remainingMinutes = visit.getRemainingMinutes();
    }

    public int getRemainingMinutes() {
        return remainingMinutes;
    }
}
