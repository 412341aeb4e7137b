/*
 * Holds the conference view's settings, written through setters. It starts enabled, with no
 * provider id and aspect-fit scaling, and BaseVisitViewModel enables it again whenever the
 * conference state is updated.
 */
package com.taldavo.sdk.internal.visitconsole.state;

import org.webrtc.RendererCommon;

/**
 * The conference view: whether it is enabled, whose video it shows and how it scales it.
 */
public class ConferenceViewState {
    private boolean enabled = true;
    private String providerId;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
