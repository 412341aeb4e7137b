package com.taldavo.sdk.internal.visitconsole.state;

import org.webrtc.RendererCommon;

/**
 * The conference view: whether it is enabled, whose video it shows and how it scales it.
 */
public class ConferenceViewState {
    private boolean enabled = true;
    private String providerId;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
