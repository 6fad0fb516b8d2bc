/*
 * Stand-in for the SGD web-services client library, which can't be had here: the gateway
 * SOAP port.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaGateway {

    /**
     * @return the XML of the array members the server sent
     */
    String deploy(String session, String name, String cert, String time)
            throws RemoteException;
}
