/*
 * Stand-in for the SGD web-services client library, which can't be had here: hands out the
 * one service locator.
 */
package com.tarantella.tta.webservices;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one locator whose getters wrap the URL setPort last stored under that interface's class
 * name.
 */
public final class ServiceLocatorHolder {

    private static final IServiceLocator LOCATOR = new IServiceLocator() {
        private final Map<String, URL> ports = new ConcurrentHashMap<>();

        @Override
        public void setPort(final String interfaceName, final URL url) {
            ports.put(interfaceName, url);
        }

        @Override
        public ITarantellaGateway getGateway() {
            return new SoapPort(ports.get(ITarantellaGateway.class.getName()));
        }

        @Override
        public ITarantellaWebtopSession getWebtopSession() {
            return new SoapPort(ports.get(ITarantellaWebtopSession.class.getName()));
        }
    };

    private ServiceLocatorHolder() {
    }

    public static IServiceLocator getLocator() {
        return LOCATOR;
    }
}
