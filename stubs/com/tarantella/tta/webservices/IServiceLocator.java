/*
 * Stand-in for the SGD web-services client library, which can't be had here: finds the
 * client of each SOAP port from the URL set for it.
 */
package com.tarantella.tta.webservices;

import java.net.URL;

public interface IServiceLocator {

    /**
     * @param interfaceName class name of the port's interface
     * @param url URL of the port
     */
    void setPort(String interfaceName, URL url);

    ITarantellaGateway getGateway();

    ITarantellaWebtopSession getWebtopSession();
}
