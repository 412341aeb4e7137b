/*
 * Callback pair for SDK requests; the outcome arrives through either onResponse or onFailure.
 */
package com.taldavo.sdk.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of an SDK request on the main thread: a response (with an error where the
 * server gave one) or a failure to reach the server.
 */
public interface SDKCallback<T, E> {
    /**
     * Either argument may be null, so check each one separately.
     */
    void onResponse(@Nullable T response, @Nullable E error);

    void onFailure(@NonNull Throwable throwable);
}
