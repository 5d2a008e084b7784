/*
 * Checked exception that carries the HTTP status code, status message and error body of a failed
 * call, each exposed through a generated getter.
 */
package com.company.product.lib.netapp.exception;

import com.company.product.lib.netapp.dto.NetAppApiError;

import lombok.Getter;
import lombok.ToString;

@ToString
public class NetAppApiException extends Exception {

    @Getter
    private final int httpResponseCode;
    @Getter
    private final String httpResponseMessage;
    @Getter
    private final NetAppApiError error;

    /**
     * No message is passed to the superclass, so getMessage returns null; the generated toString
     * shows these three fields instead.
     */
    public NetAppApiException(int responseCode, String responseMessage, NetAppApiError error) {

        this.httpResponseCode = responseCode;
        this.httpResponseMessage = responseMessage;
        this.error = error;

    }

}
