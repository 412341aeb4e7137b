package com.taldavo.sdk.entity;

/**
 * An error that the SDK reports to a {@link com.taldavo.sdk.manager.SDKCallback} beside a result.
 */
public interface SDKError {
}
