/*
 * Subclasses set id themselves, either through deserialization or in a constructor, as VisitImpl
 * does.
 */
package com.taldavo.sdk.internal.entity;

/**
 * Base of the entities that the server identifies by an id.
 */
public abstract class AbsIdEntity {
    protected String id;

    public String getId() {
        return id;
    }
}
