/*
 * Subclasses choose a Retrofit service and send their requests in onStart. The methods
 * onEntityReceived, onRequestStatus and onRequestFailure are the entry points for request
 * outcomes, and all of them funnel into post. start must run first: it stores the tracker and
 * creates the bundle that post writes to, and responses that arrive before it are dropped.
 */
package com.taldavo.sdk.internal.visit.controller;

import android.os.Handler;
import android.os.Looper;

import com.taldavo.sdk.internal.entity.AbsIdEntity;
import com.taldavo.sdk.internal.entity.wrapper.EntityWrapper;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;
import com.taldavo.sdk.internal.visitconsole.visit.VisitTracker;

import conference.session.bundle.ConferenceBundle;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes a visit's requests to the platform server and turns every outcome into a
 * {@link ServiceResponse} on the session's {@link ConferenceBundle}.
 *
 * @param <S> the Retrofit service
 * @param <W> the envelope of the entity
 * @param <E> the entity
 */
public abstract class VisitController<S, W extends EntityWrapper<E>, E extends AbsIdEntity> {

    protected final VideoConfig config;
    protected final S service;
    /**
     * The last entity the server returned; null until the first entity answer arrives.
     */
    protected E entity;
    protected VisitTracker tracker;
    private ConferenceBundle bundle;

    protected VisitController(VideoConfig config, Class<S> serviceType) {
        this.config = config;
        this.service = createService(config, serviceType);
    }

    /**
     * A Retrofit service on the config's server whose callbacks run on the main thread.
     */
    static <T> T createService(VideoConfig config, Class<T> serviceType) {
        Handler main = new Handler(Looper.getMainLooper());
        // Gson converts the JSON bodies, and the callback executor posts each Retrofit callback to
        // a main-looper Handler.
        return new Retrofit.Builder()
                .baseUrl(config.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build()
                .create(serviceType);
    }

    /**
     * Starts the session: its responses arrive on the returned bundle.
     */
    public ConferenceBundle start(VisitTracker tracker) {
        // The tracker and bundle are set before onStart so that the requests it sends already have
        // a bundle to report to; each start replaces the bundle.
        this.tracker = tracker;
        bundle = new ConferenceBundle();
        onStart();
        return bundle;
    }

    protected abstract void onStart();

    public abstract void sendCommand(String command);

    /**
     * Stops what the session runs on the device.
     */
    public abstract void release();

    public E getEntity() {
        return entity;
    }

    public String getTag() {
        return getClass().getName();
    }

    public void onEntityReceived(E entity, int requestType) {
        this.entity = entity;
        post(requestType, 0, entity, null);
    }

    public void onRequestStatus(int requestType, int status) {
        // Status 0 carries no error text; any other status, for example 1 on request 2, gives
        // "request 2 failed".
        post(requestType, status, null, status == 0 ? null : "request " + requestType + " failed");
    }

    public void onRequestFailure(int requestType, int status, Throwable throwable) {
        // A throwable without a message yields the text "null".
        post(requestType, status, null, String.valueOf(throwable.getMessage()));
    }

    protected void post(int requestType, int status, Object result, String error) {
        if (bundle != null) {
            // The entity argument is the last known entity; in onEntityReceived the same entity is
            // also passed as the result.
            bundle.post(new ServiceResponse(requestType, status, entity, result, error));
        }
    }
}
