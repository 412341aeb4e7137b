/*
 * Writes a Destination into the view model's end-visit LiveData, which VisitConsoleActivity
 * observes to set its result and finish; the navigator holds no state of its own.
 * LiveData.setValue must run on the main thread, so every show method must be called there.
 */
package com.taldavo.sdk.internal.visitconsole.navigation;

import androidx.lifecycle.MutableLiveData;

import com.taldavo.sdk.internal.visitconsole.viewmodel.BaseVisitViewModel;

/**
 * Publishes where the console goes when a visit ends; the console ends with that outcome.
 */
public class EndVisitNavigator {

    /**
     * The console returns a constant's name as its result, so renaming a constant changes what the
     * caller receives.
     */
    public enum Destination {
        CONSUMER_CANCELED, CONSUMER_DISCONNECTED, PROVIDER_DECLINED, WRAP_UP, WRAP_UP_AFTER_PROVIDER_END,
        PROVIDER_GONE, ERROR, VISIT_FAILED, IVR_INITIATED
    }

    private final MutableLiveData<Destination> destination;

    private EndVisitNavigator(MutableLiveData<Destination> destination) {
        this.destination = destination;
    }

    public static EndVisitNavigator create(BaseVisitViewModel<?, ?> viewModel) {
        // The navigator writes into the view model's own LiveData instance, so the console's
        // observer sees every value.
        return new EndVisitNavigator(viewModel.getEndVisitDestination());
    }

    public void showConsumerCanceled() {
        destination.setValue(Destination.CONSUMER_CANCELED);
    }

    public void showConsumerDisconnected() {
        destination.setValue(Destination.CONSUMER_DISCONNECTED);
    }

    public void showProviderDeclined() {
        destination.setValue(Destination.PROVIDER_DECLINED);
    }

    public void showWrapUp() {
        destination.setValue(Destination.WRAP_UP);
    }

    public void showWrapUpAfterProviderEnd() {
        destination.setValue(Destination.WRAP_UP_AFTER_PROVIDER_END);
    }

    public void showProviderGone() {
        destination.setValue(Destination.PROVIDER_GONE);
    }

    public void showErrorScreen() {
        destination.setValue(Destination.ERROR);
    }

    public void showVisitFailed() {
        destination.setValue(Destination.VISIT_FAILED);
    }

    public void showIvrInitiated() {
        destination.setValue(Destination.IVR_INITIATED);
    }
}
