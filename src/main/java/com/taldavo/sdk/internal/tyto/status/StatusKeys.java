/*
 * Holds the Bundle key for the error type passed to DeviceErrorFragment.
 */
package com.taldavo.sdk.internal.tyto.status;

public class StatusKeys {
    public static String statusKey = "status";
}
