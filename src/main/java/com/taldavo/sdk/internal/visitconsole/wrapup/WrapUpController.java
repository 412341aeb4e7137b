/*
 * Turns a visit the user ended into a WRAP_UP command. The view model calls wrapUp, which sends
 * the command back through that same view model's sendCommand to the conference. Instances are
 * built only through create and keep the view model they were given.
 */
package com.taldavo.sdk.internal.visitconsole.wrapup;

import com.taldavo.sdk.internal.visitconsole.viewmodel.BaseVisitViewModel;

/**
 * Wraps up a visit that the user ended: asks the server to wrap it up (request type 10), whose
 * answer carries the visit's end reason.
 */
public class WrapUpController {

    public static final String WRAP_UP_COMMAND = "WRAP_UP";

    private final BaseVisitViewModel<?, ?> viewModel;

    private WrapUpController(BaseVisitViewModel<?, ?> viewModel) {
        this.viewModel = viewModel;
    }

    public static WrapUpController create(BaseVisitViewModel<?, ?> viewModel) {
        return new WrapUpController(viewModel);
    }

    public void wrapUp() {
        viewModel.sendCommand(WRAP_UP_COMMAND);
    }
}
