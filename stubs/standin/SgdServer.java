/*
 * Stand-in for the SGD server, which can't be had here: serves the webtopsession and gateway
 * SOAP ports on localhost, enough for GatewayDeploy to run against it. Its settings come from
 * a properties file; see sgd-server.properties beside this file.
 *
 * Usage: SgdServer <settings file>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the webtopsession and gateway ports on the loopback address at the configured port, with
 * handle turning each request into its operation name and a map of child element texts, and
 * sending any IllegalArgumentException back as a SOAP 1.1 Server fault with status 500.
 * authenticate compares the password with the setting named user. plus the user name, and answers
 * a new session cookie or an empty string; getSessionCookie accepts only tokens from the
 * comma-separated tokens setting, and endSession drops the session. deploy needs a session still
 * held and parses the cert as X.509. It keeps the first certificate sent under each name and
 * rejects a different one later, then returns the array-member XML built once at start from the
 * members setting and the certificate files.
 */
public final class SgdServer {

    private static final String PORTS = "/soap/services/document/";
    private static final String DEPLOY_EXCP =
            "com.sco.tta.server.gateway.deploy.GatewayDeployException: ";

    private final Properties settings;
    private final List<String> tokens;
    private final String arrayMembers;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Certificate> gateways = new ConcurrentHashMap<>();

    private SgdServer(final Properties settings, final Path dir) throws IOException {
        this.settings = settings;
        this.tokens = Arrays.asList(settings.getProperty("tokens", "").split(","));
        final StringBuilder xml = new StringBuilder();
        for (String member : settings.getProperty("members").split(",")) {
            final String key = "member." + member + ".";
            xml.append("<obj name=\"arraymember\">").append(attr("name", member))
                    .append(attr("url", settings.getProperty(key + "url")))
                    .append(attr("peercertificate",
                            Files.readString(dir.resolve(settings.getProperty(key + "peer")))));
            if (settings.getProperty(key + "ssl") != null) {
                xml.append(attr("sslcertificate",
                        Files.readString(dir.resolve(settings.getProperty(key + "ssl")))));
            }
            xml.append("</obj>");
        }
        this.arrayMembers = xml.toString();
    }

    public static void main(final String[] args) throws IOException {
        final Path file = Path.of(args[0]).toAbsolutePath();
        final Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        }
        final HttpServer server = start(settings, file.getParent());
        System.out.println("SGD stand-in at http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Start the server
     *
     * @param settings the settings
     * @param dir directory that the certificate files are relative to
     * @return the running server
     */
    public static HttpServer start(final Properties settings, final Path dir) throws IOException {
        final SgdServer sgd = new SgdServer(settings, dir);
        final HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext(PORTS + "webtopsession", ex -> sgd.handle(ex, sgd::webtopSession));
        server.createContext(PORTS + "gateway", ex -> sgd.handle(ex, sgd::gateway));
        server.start();
        return server;
    }

    /**
     * Answer one SOAP request: the operation gets the request element's name and its child
     * elements by name. An IllegalArgumentException from it is sent as a fault with its message.
     */
    private void handle(final HttpExchange exchange,
            final BiFunction<String, Map<String, String>, String> port) throws IOException {
        try (exchange) {
            final MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            final Element operation = MessageFactory.newInstance()
                    .createMessage(headers, exchange.getRequestBody())
                    .getSOAPBody().extractContentAsDocument().getDocumentElement();
            final Map<String, String> args = new HashMap<>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                args.put(n.getNodeName(), n.getTextContent());
            }
            final SOAPMessage response = MessageFactory.newInstance().createMessage();
            int status = 200;
            try {
                final String result = port.apply(operation.getNodeName(), args);
                response.getSOAPBody().addBodyElement(new QName(operation.getNodeName() + "Response"))
                        .addTextNode(result);
            } catch (IllegalArgumentException e) {
                response.getSOAPBody().addFault(
                        new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), e.getMessage());
                status = 500;
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, 0);
            response.writeTo(exchange.getResponseBody());
        } catch (SOAPException e) {
            throw new IOException(e);
        }
    }

    private String webtopSession(final String operation, final Map<String, String> args) {
        switch (operation) {
            case "authenticate":
                // An empty answer rejects the credentials
                final String password = settings.getProperty("user." + args.get("username"));
                return password != null && password.equals(args.get("password")) ? newSession() : "";
            case "getSessionCookie":
                if (!tokens.contains(args.get("token"))) {
                    throw new IllegalArgumentException("Unknown token");
                }
                return newSession();
            case "endSession":
                sessions.remove(args.get("session"));
                return "";
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private String gateway(final String operation, final Map<String, String> args) {
        if (!operation.equals("deploy")) {
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
        if (!sessions.contains(args.get("session"))) {
            throw new IllegalArgumentException("Unknown session");
        }
        final Certificate cert;
        try {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(args.get("cert").getBytes(StandardCharsets.UTF_8)));
        } catch (CertificateException e) {
            throw new IllegalArgumentException(DEPLOY_EXCP + e.getMessage());
        }
        final Certificate known = gateways.putIfAbsent(args.get("name"), cert);
        if (known != null && !known.equals(cert)) {
            throw new IllegalArgumentException(DEPLOY_EXCP + "Name in use");
        }
        return arrayMembers;
    }

    private String newSession() {
        final String cookie = UUID.randomUUID().toString();
        sessions.add(cookie);
        return attr("scottasessioncookie", cookie);
    }

    private static String attr(final String name, final String value) {
        return "<attr name=\"" + name + "\">" +
                value.replace("&", "&amp;").replace("<", "&lt;") + "</attr>";
    }
}
