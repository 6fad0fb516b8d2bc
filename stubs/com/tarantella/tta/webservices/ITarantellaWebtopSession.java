/*
 * Stand-in for the SGD web-services client library, which can't be had here: the
 * webtopsession SOAP port.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaWebtopSession {

    /**
     * @return the XML holding the session cookie, or an empty string if the server rejects
     * the credentials
     */
    String authenticate(String username, String password, String clientId,
            String locale) throws RemoteException;

    /**
     * @return the XML holding the session cookie
     */
    String getSessionCookie(String token) throws RemoteException;

    void endSession(String session, boolean all) throws RemoteException;
}
