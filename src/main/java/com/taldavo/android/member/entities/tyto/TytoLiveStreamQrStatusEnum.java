/*
 * Five plain constants with no fields, so a value can travel in a Bundle by its name or as a
 * Serializable.
 */
package com.taldavo.android.member.entities.tyto;

/**
 * Outcome of a QR pairing attempt, passed to the status screen in its arguments.
 */
public enum TytoLiveStreamQrStatusEnum {
    NOT_ONLINE,
    NETWORK_ERROR,
    NETWORK_ERROR_PERMANENT,
    TIMEOUT_REACHED,
    PAIRING_FAILED
}
