/*
 * Stand-in for the SGD web-services client library, which can't be had here: the client of
 * one SOAP port. Each call is a document-style SOAP 1.1 request over HTTP, sent with SAAJ:
 * the operation's element holds one element per argument, and the text of the response body
 * is the result.
 */
package com.tarantella.tta.webservices;

import com.tarantella.tta.webservices.client.apis.standard.SoapWebserviceException;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

class SoapPort implements ITarantellaGateway, ITarantellaWebtopSession {

    private final URL url;

    SoapPort(final URL url) {
        this.url = url;
    }

    @Override
    public String deploy(final String session, final String name,
            final String cert, final String time) throws RemoteException {
        return call("deploy", "session", session, "name", name, "cert", cert,
                "time", time);
    }

    @Override
    public String authenticate(final String username, final String password,
            final String clientId, final String locale) throws RemoteException {
        return call("authenticate", "username", username, "password", password,
                "clientid", clientId, "locale", locale);
    }

    @Override
    public String getSessionCookie(final String token) throws RemoteException {
        return call("getSessionCookie", "token", token);
    }

    @Override
    public void endSession(final String session, final boolean all)
            throws RemoteException {
        call("endSession", "session", session, "all", Boolean.toString(all));
    }

    /**
     * Send an operation to the port
     *
     * @param operation name of the operation
     * @param namesAndValues the name of each argument followed by its value
     * @return the text of the response
     * @throws SoapWebserviceException if the server answers with a fault
     * @throws RemoteException if the server cannot be reached
     */
    private String call(final String operation, final String... namesAndValues)
            throws RemoteException {
        try {
            final SOAPMessage request = MessageFactory.newInstance().createMessage();
            final SOAPElement element = request.getSOAPBody()
                    .addBodyElement(new QName(operation));
            for (int i = 0; i < namesAndValues.length; i += 2) {
                element.addChildElement(namesAndValues[i])
                        .addTextNode(namesAndValues[i + 1]);
            }
            final SOAPConnection connection =
                    SOAPConnectionFactory.newInstance().createConnection();
            final SOAPBody body;
            try {
                body = connection.call(request, url).getSOAPBody();
            } finally {
                connection.close();
            }
            if (body.hasFault()) {
                throw new SoapWebserviceException(body.getFault().getFaultCode(),
                        body.getFault().getFaultString(), null);
            }
            return body.getTextContent();
        } catch (SOAPException e) {
            throw new RemoteException("Call of " + operation + " failed", e);
        }
    }
}
