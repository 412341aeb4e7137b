/*
 * An immutable record that VisitController builds for every request outcome and posts to the
 * session's bundle.
 */
package com.taldavo.sdk.internal.visitconsole.data;

import com.taldavo.sdk.internal.entity.AbsIdEntity;
import com.taldavo.sdk.internal.entity.visit.VisitImpl;

/**
 * The outcome of one request of a visit: its request type, its status (0 success, 1 error response,
 * 2 failure to reach the server), the visit as last known, the request's result and the error text.
 */
public class ServiceResponse {
    private final int requestType;
    private final int status;
    private final AbsIdEntity entity;
    private final Object result;
    private final String error;

    public ServiceResponse(int requestType, int status, AbsIdEntity entity, Object result, String error) {
        this.requestType = requestType;
        this.status = status;
        this.entity = entity;
        this.result = result;
        this.error = error;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getStatus() {
        return status;
    }

    public VisitImpl getVisit() {
        // The stored entity is cast on each call: null gives null, and an entity that is not a
        // VisitImpl throws ClassCastException.
        return (VisitImpl) entity;
    }

    public Object getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
