/*
 * Unwraps one JSON field; the result is null when the answer has no chatReport.
 */
package com.taldavo.sdk.internal.entity.wrapper;

/**
 * The server's envelope around a visit's chat report (the chat transcript).
 */
public class ChatReportWrapper {
    private String chatReport;

    public String getChatReport() {
        return chatReport;
    }
}
