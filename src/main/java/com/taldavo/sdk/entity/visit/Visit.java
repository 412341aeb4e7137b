/*
 * Read-only view of a visit, implemented by VisitImpl with values from the server.
 */
package com.taldavo.sdk.entity.visit;

/**
 * A visit, as the console's timer and the device pairing requests see it.
 */
public interface Visit {
    String getId();

    int getRemainingMinutes();

    boolean isExtended();

    boolean isPaidExtensionAvailable();
}
