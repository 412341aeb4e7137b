/*
 * Generic over the entity type, so one class unwraps a visit or any other AbsIdEntity the server
 * sends.
 */
package com.taldavo.sdk.internal.entity.wrapper;

import com.taldavo.sdk.internal.entity.AbsIdEntity;

/**
 * The server's envelope around one entity.
 */
public class EntityWrapper<V extends AbsIdEntity> {
    private V entity;

    public V getEntity() {
        return entity;
    }
}
