package com.oracle.sgd.deploy;

import com.tarantella.tta.webservices.IServiceLocator;
import com.tarantella.tta.webservices.ITarantellaGateway;
import com.tarantella.tta.webservices.ITarantellaWebtopSession;
import com.tarantella.tta.webservices.ServiceLocatorHolder;
import com.tarantella.tta.webservices.client.apis.standard.SoapWebserviceException;
import com.tarantella.tta.webservices.parser.IResponse;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * The purpose of this class is to automate the deployment of a Gateway to the
 * SGD servers. Upon successful deployment the class will create a number of
 * files in the "@INSTALL-DIR@/proxy/var/info/" directory. If anything goes
 * wrong the error file will be written to the same directory.
 */
public class GatewayDeploy {

    // Constants
    public static final Logger LOG = Logger.getLogger(GatewayDeploy.class.getName());
    public static final String SOAP_SERVICE_URL = "/soap/services/document/";
    public static final String GATEWAY = "gateway";
    public static final String WEBTOPSESSION = "webtopsession";
    public static final String DEFAULT_CLIENTID = "12345";
    public static final String DEFAULT_LOCALE = "en-us";
    public static final String ARRAYMEMBER = "arraymember";
    public static final String NAME = "name";
    public static final String PEER_CERTIFICATE = "peercertificate";
    public static final String SSL_CERTIFICATE = "sslcertificate";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * Starts and ends with a slash, so the install dir is given without a trailing slash and file
     * names are appended directly. "/opt/gw" gives "/opt/gw/proxy/var/info/error".
     */
    public static final String INFO_OUTPUT = "/proxy/var/info/";
    public static final String FILE_ERROR = "error";
    public static final String FILE_ARRAY_MEMBERS = "array-members";
    public static final String FILE_PEER_PEM = "-peer.pem";
    public static final String FILE_SSL_PEM = "-ssl.pem";

    /**
     * Argument counts accepted by main. Any other count prints usage and returns without an error
     * exit code.
     */
    public static final int ARGS_PROMPT_CREDS = 4;
    public static final int ARGS_AUTH_SUPPLIED = 6;

    // Authentication type
    @SuppressWarnings("FieldCanBeLocal")
    public static final String TYPE_PROMPT = "prompt";
    @SuppressWarnings("FieldCanBeLocal")
    public static final String TYPE_FILE = "file";
    @SuppressWarnings("FieldCanBeLocal")
    public static final String TYPE_TOKEN = "token";

    // Console prompts and messages
    public static final String PROMPT_CREDS = "Credentials for ";
    public static final String PROMPT_USERNAME = "Username: ";
    public static final String PROMPT_PASSWORD = "Password: ";
    public static final String CONTACTING = "Contacting the SGD server ...";

    // Exceptions
    @SuppressWarnings("FieldCanBeLocal")
    public static final String DEPLOY_EXCP =
            "com.sco.tta.server.gateway.deploy.GatewayDeployException:";

    // Fields
    private IServiceLocator locator;
    private String username;
    private String password;
    private final String sgdUrl;
    private final String pemFile;
    private final String name;
    private final String installDir;
    private String cert;
    private String token;
    private boolean haveCredentials;

    /**
     * Deploy a Gateway to the SGD servers:
     *
     * GatewayDeploy [name] [url] [install dir] [pem file] [type] [auth param]
     *
     * @param args name [name] url [url] install dir [install dir] pem file
     * [pem file] with optional args for the authentication type and its
     * parameter ([type] [auth param])
     */
    public static void main(final String[] args) {
        // gd stays null only if a constructor throws. The constructor cannot throw the checked
        // RemoteException, so the RemoteException branch always has an instance.
        GatewayDeploy gd = null;
        try {
            switch (args.length) {
                case ARGS_PROMPT_CREDS:
                    gd = new GatewayDeploy(args[0], args[1], args[2], args[3]);
                    break;
                case ARGS_AUTH_SUPPLIED:
                    gd = new GatewayDeploy(args[0], args[1], args[2], args[3],
                            args[4], args[5]);
                    break;
                default:
                    usage();
                    return;
            }
            final String xml = gd.deploy();
            gd.parse(xml);
        } catch (RemoteException e) {
            // Only SOAP faults are written to the error file; other remote failures are only
            // logged.
            if (e instanceof SoapWebserviceException) {
                gd.writeError((SoapWebserviceException) e);
            }
            LOG.log(Level.FINE, "Error from the SGD server: ", e);
            // Exit 1 means the server failed or rejected the request. Exit 2 means bad arguments,
            // unparseable XML or a file error.
            System.exit(1);
        } catch (IllegalArgumentException | XMLStreamException | IOException e) {
            LOG.log(Level.FINE, "Failed to deploy the SGD servers: ", e);
            System.exit(2);
        }
    }

    /**
     * Deploy a Gateway to the SGD servers. The credentials will be prompted
     * for.
     *
     * @param name name of the Gateway
     * @param url URL of the SGD
     * @param installDir install dir of the Gateway
     * @param pemFile pem file of the Gateway
     * @throws IllegalArgumentException if the deployment cannot proceed
     */
    public GatewayDeploy(final String name, final String url,
            final String installDir, final String pemFile)
            throws IllegalArgumentException {
        this(name, url, installDir, pemFile, TYPE_PROMPT, null);
    }

    /**
     * Deploy a Gateway to the SGD servers with the provided credentials or use
     * an authentication token.
     *
     * @param name name of the Gateway
     * @param url URL of the SGD
     * @param installDir install dir of the Gateway
     * @param pemFile pem file of the Gateway
     * @param type authentication type: prompt, file or token
     * @param authParam password file (if type is file) or token. If the type is
     * prompt, this parameter is ignored
     * @throws IllegalArgumentException if the deployment cannot proceed
     */
    public GatewayDeploy(final String name, final String url,
            final String installDir, final String pemFile, final String type,
            final String authParam)
            throws IllegalArgumentException {
        this.name = name;
        this.pemFile = pemFile;
        this.sgdUrl = url;
        this.installDir = installDir;
        // Check if we are able to setup the locator
        final boolean locatorReady = setupLocator();
        readCert();
        switch (type) {
            case TYPE_PROMPT:
                promptForCredentials();
                break;
            case TYPE_FILE:
                readCredentials(authParam);
                break;
            case TYPE_TOKEN:
                this.token = authParam;
                break;
            // An unknown type sets neither credentials nor a token, so the check below rejects it.
            default:
        }

        // Requires a non-empty name, pem path and install dir, an existing info directory and a
        // non-empty certificate. It also requires either credentials or a non-empty token.
        if (locatorReady && !this.name.isEmpty() && !this.pemFile.isEmpty() &&
                !this.installDir.isEmpty() &&
                Files.exists(Path.of(this.installDir + INFO_OUTPUT)) &&
                cert != null && !cert.isEmpty() &&
                (haveCredentials ||
                (this.token != null && !this.token.isEmpty()))) {
            // Ready
        } else {
            throw new IllegalArgumentException(
                    "Cannot proceed with Gateway deployment");
        }

    }

    /**
     * Obtains access to the SOAP web services, authenticates and sends a
     * Gateway to the SGD.
     *
     * @return the XML returned by the SGD
     */
    public String deploy() throws RemoteException {
        System.out.println(CONTACTING);
        String session = null;

        // A non-null token is only set for type token, and then no username or password is read.
        if (this.token != null) {
            session = getSessionFromToken();
        } else {
            session = createSession();
        }

        // The current time in milliseconds is sent as a decimal string with the deploy request.
        // The session is ended once the deploy response or fault has been received.
        try {
            return locator.getGateway().deploy(session, this.name, this.cert,
                    Long.toString(System.currentTimeMillis()));
        } finally {
            endSession(session);
        }
    }

    /**
     * Write error message to an error file
     *
     * @param e the fault returned by the SGD
     */
    public void writeError(final SoapWebserviceException e) {
        String message = e.getFaultString();
        // Fault strings from the deploy exception carry its class name as a prefix.
        // "...GatewayDeployException: Name in use" becomes "Name in use". Only the text up to a
        // second colon is kept.
        if (message.startsWith(DEPLOY_EXCP)) {
            message = message.split(":")[1].trim();
        }
        try {
            writeToFile(installDir + INFO_OUTPUT, FILE_ERROR,
                    message);
        } catch (IOException ioe) {
            // A failure here is only logged, so the caller still exits on the original fault.
            LOG.log(Level.FINE, "Unable to write error file: {e}", ioe);
        }
    }

    /**
     * Print the usage to the console
     */
    public static void usage() {
        final StringBuilder sb = new StringBuilder("GatewayDeploy\n");
        sb.append("    <gateway-name>\n");
        sb.append("    <SGD URL>\n");
        sb.append("    <Install dir>\n");
        sb.append("    <GW cert PEM>\n");
        sb.append("    [<Creds file>]");
        sb.append("\n");
        sb.append("where:\n");
        sb.append("<gateway-name> is the DNS name of the Gateway\n");
        sb.append("<SGD URL> is the URL of the SGD in the form\n");
        sb.append("    http(s)://sgd-server:port\n");
        sb.append("<Install dir> is the install dir. of the Gateway\n");
        sb.append("<GW cert PEM> is a file containing the Gateway's\n");
        sb.append("    certificate as returned by \"gateway cert export\"\n");
        sb.append("[<Creds file>] is an optional file containing\n");
        sb.append("    credentials for an SGD user.");
        System.out.println(sb.toString());
    }

    /**
     * Setup the service locator
     *
     * @return true if the locator was set up
     */
    private boolean setupLocator() {
        try {
            final URL gURL = new URL(this.sgdUrl + SOAP_SERVICE_URL + GATEWAY);
            final URL wURL = new URL(this.sgdUrl + SOAP_SERVICE_URL +
                    WEBTOPSESSION);
            // Both ports are registered on the locator from ServiceLocatorHolder before any call
            // is made.
            locator = ServiceLocatorHolder.getLocator();
            locator.setPort(ITarantellaGateway.class.getName(), gURL);
            locator.setPort(ITarantellaWebtopSession.class.getName(), wURL);
            return true;
        } catch (MalformedURLException e) {
            LOG.log(Level.FINE, "Invalid URL: ", e);
        }
        return false;
    }

    /**
     * Read the certificate of the Gateway from the pem file
     */
    private void readCert() {
        try {
            // The whole PEM file is kept as text and sent unchanged with the deploy request. Any
            // read failure leaves cert null, which the constructor rejects.
            cert = Files.readString(Paths.get(pemFile));
        } catch (IOException | OutOfMemoryError | SecurityException e) {
            LOG.log(Level.FINE, "Failed to read the Gateway's certificate: ", e);
        }
    }

    /**
     * Get the credentials from the file
     */
    private void readCredentials(String passFile) {
        try (FileInputStream in = new FileInputStream(passFile)) {
            final Properties properties = new Properties();
            // Standard properties format. Keys "username" and "password" must both be present and
            // non-empty. A path that cannot be opened, including an empty one, leaves
            // haveCredentials false.
            properties.load(in);
            username = properties.getProperty(USERNAME);
            password = properties.getProperty(PASSWORD);
            if ((username != null && !username.isEmpty()) &&
                    (password != null && !password.isEmpty())) {
                haveCredentials = true;
                username = username.trim();
                password = password.trim();
            } else {
                LOG.log(Level.FINE, "No credentials provided.");
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.log(Level.FINE, "Error reading credentials from the file: ", e);
        }
    }

    /**
     * Get the credentials from the console
     */
    private void promptForCredentials() {
        final Console console = System.console();
        // Without a terminal no credentials are read, so the constructor rejects the run.
        if (console == null) {
            LOG.log(Level.FINE, "No console to prompt for credentials.");
            return;
        }
        console.printf("%s", PROMPT_CREDS + this.sgdUrl + "\n");
        console.printf(PROMPT_USERNAME);
        // Blank input is read again without repeating the prompt, so the loop ends only on a
        // non-empty value or at the end of the input, which leaves haveCredentials false.
        while (username == null || username.isEmpty()) {
            username = console.readLine();
            if (username == null) {
                return;
            }
        }
        console.printf(PROMPT_PASSWORD);
        while (password == null || password.isEmpty()) {
            // readPassword does not echo the typed characters.
            final char[] typed = console.readPassword();
            if (typed == null) {
                return;
            }
            password = new String(typed);
        }
        haveCredentials = true;
    }

    /**
     * Create a session with the SGD
     *
     * @return the session cookie
     * @throws RemoteException
     */
    private String createSession() throws RemoteException {
        final String xml = locator.getWebtopSession().authenticate(username,
                password, DEFAULT_CLIENTID, DEFAULT_LOCALE);
        // An empty authenticate response is treated as rejection. Raising it as a
        // SoapWebserviceException lets main write its message to the error file and exit with 1.
        if (xml.isEmpty()) {
            throw new SoapWebserviceException("Server.Rejected",
                    "The server has rejected the request.\n" +
                    "Verify whether the server already has a local gateway.",
                    null);
        }
        // The session cookie is the first value of the scottasessioncookie attribute.
        return (new ResponseParser()).parse(xml)
                .getAttribute("scottasessioncookie")[0];
    }

    /**
     * Return a session using a token provided
     *
     * @return the session cookie
     * @throws RemoteException
     */
    private String getSessionFromToken() throws RemoteException {
        final String xml = locator.getWebtopSession().getSessionCookie(this.token);
        return (new ResponseParser()).parse(xml)
                .getAttribute("scottasessioncookie")[0];
    }

    /**
     * End the session with the SGD
     *
     * @param session the session cookie
     */
    private void endSession(final String session) {
        try {
            locator.getWebtopSession().endSession(session, true);
        } catch (RemoteException e) {
            LOG.log(Level.FINE, "Failed to end session: ", e);
        }
    }

    /**
     * Parse the XML returned from the SGD to obtain the array members and
     * certificates.
     *
     * @param xml the XML returned by the SGD
     * @throws IllegalArgumentException if no XML is provided
     * @throws XMLStreamException if the XML cannot be parsed
     * @throws IOException if a file cannot be written
     */
    public void parse(final String xml)
            throws IllegalArgumentException, XMLStreamException, IOException {
        // Check XML
        if (xml == null || xml.isEmpty()) {
            LOG.log(Level.FINE, "Invalid xml: {0}", xml);
            throw new IllegalArgumentException("No XML provided");
        }
        final String infoDir = installDir + INFO_OUTPUT;

        // Parse the XML
        final StringBuilder members = new StringBuilder();
        // A null result from the parser is reported as malformed XML.
        final IResponse response = (new ResponseParser()).parse(xml);
        if (response == null) {
            LOG.log(Level.FINE, "Unable to parse the XML");
            throw new XMLStreamException("XML parsing failed");
        }
        final Enumeration<IResponse> e = response.getChildren();
        while (e.hasMoreElements()) {
            IResponse r = e.nextElement();
            // Look for array members
            if (r.getElementName().equals(ARRAYMEMBER)) {
                String memberName = null;
                String memberUrl = null;
                String peerCert = null;
                String sslCert = null;

                // Collect attributes
                final Enumeration<String> atts = r.getAttributeNames();
                while (atts.hasMoreElements()) {
                    String key = atts.nextElement();
                    // Only the first value of each attribute is used; other attribute names are
                    // ignored.
                    String val = r.getAttribute(key)[0];
                    if (key.equals(NAME)) {
                        memberName = val;
                    } else if (key.equals(URL)) {
                        memberUrl = val;
                    } else if (key.equals(PEER_CERTIFICATE)) {
                        peerCert = val;
                    } else if (key.equals(SSL_CERTIFICATE)) {
                        sslCert = val;
                    }
                }
                // Write certs to file
                writeToFile(infoDir, memberName + FILE_PEER_PEM, peerCert);
                // The SSL certificate is optional; the peer certificate is always written.
                if (sslCert != null) {
                    writeToFile(infoDir, memberName + FILE_SSL_PEM, sslCert);
                }
                // Collect members to write to file later
                members.append(memberName);
                members.append(" ");
                members.append(memberUrl);
                members.append("\n");
            }
        }

        // Finally, write members to file
        writeToFile(infoDir, FILE_ARRAY_MEMBERS, members.toString());
    }

    /**
     * Generic file writer
     *
     * @param dir directory of the file
     * @param fileName name of the file
     * @param contents contents to write
     */
    private void writeToFile(final String dir, final String fileName,
            final String contents) throws IOException {
        // dir and fileName are joined as strings, so dir must end with a separator. After
        // normalizing, a name such as "../x" resolves outside base and is refused. An empty name
        // resolves to base itself and is refused too.
        final Path base = Paths.get(dir).toAbsolutePath().normalize();
        final Path path = Paths.get(dir + fileName).toAbsolutePath().normalize();
        if (!path.startsWith(base) || path.equals(base)) {
            LOG.log(Level.FINE, "Info file is outside the directory: {0}", fileName);
            throw new IOException("Invalid info file name: " + fileName);
        }
        try {
            // Deleting first matters because CREATE alone, without TRUNCATE_EXISTING, would leave
            // the tail of a longer existing file in place.
            Files.deleteIfExists(path);
            Files.writeString(path, contents, StandardOpenOption.CREATE);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unable to write info file: {0}", fileName);
            throw e;
        }
    }
}
