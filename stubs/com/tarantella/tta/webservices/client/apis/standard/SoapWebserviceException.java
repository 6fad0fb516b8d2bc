/*
 * Stand-in for the SGD web-services client library, which can't be had here: a SOAP fault
 * sent by the server.
 */
package com.tarantella.tta.webservices.client.apis.standard;

import java.rmi.RemoteException;

public class SoapWebserviceException extends RemoteException {

    private final String faultString;

    /**
     * @param faultCode the fault code
     * @param faultString the fault string
     * @param cause the cause, or null
     */
    public SoapWebserviceException(final String faultCode,
            final String faultString, final Throwable cause) {
        super(faultCode + ": " + faultString, cause);
        this.faultString = faultString;
    }

    public String getFaultString() {
        return faultString;
    }
}
