/*
 * Exercises GatewayDeploy in two ways: end to end against a local SGD server started once per
 * class from the settings in stubs/standin, and by direct calls to the constructor and parse.
 * Every test takes its install directory from a system property, and every info file any test can
 * write is deleted afterwards, so no test sees another's output. The deploy helper follows main's
 * order: construct, deploy, parse, and on a SOAP fault write the error file. Most constructor
 * tests expect IllegalArgumentException from its single readiness check.
 */
package com.oracle.sgd.deploy;

import com.sun.net.httpserver.HttpServer;
import com.tarantella.tta.webservices.client.apis.standard.SoapWebserviceException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SgdServer;

/**
 * Basic unit tests for GatewayDeploy
 */
public class GatewayDeployTest {

    /**
     * The named directory must hold gw.pem, the creds files and a proxy/var/info directory,
     * because the constructor rejects an install dir whose info directory is absent.
     */
    private static final String TEST_RESOURCE_DIR_PROP = "sgdg.test.resource.dir";
    private static final String GW_NAME = "gateway.example";
    private static final String GW_PEM = "/gw.pem";
    private static final String CREDS_VALID = "/creds-valid";
    private static final String CREDS_INVALID = "/creds-missing";
    private static final String INFO_DIR = "/proxy/var/info";
    private static final String SECURE_URL = "https://server.example:443";
    /**
     * Without the colon after https there is no protocol, so building the URL throws
     * MalformedURLException, setupLocator returns false and the constructor throws.
     */
    private static final String INVALID_URL = "https//server.example:443";

    /**
     * One array member with both certificates, so parse should write a peer file, an SSL file and
     * a one-line members file.
     */
    private static final String TEST_XML = "<obj name=\"arraymember\">"
            + "<attr name=\"name\">server.example</attr>"
            + "<attr name=\"url\">https://server.example:443</attr>"
            + "<attr name=\"peercertificate\">1234</attr>"
            + "<attr name=\"sslcertificate\">5678</attr></obj>";

    /**
     * Paths mirror writeToFile, which joins the info directory and memberName plus "-peer.pem" or
     * "-ssl.pem".
     */
    private static final String MEMBERS_FILE = INFO_DIR + "/array-members";
    private static final String PEER_FILE = INFO_DIR + "/server.example-peer.pem";
    private static final String SSL_FILE = INFO_DIR + "/server.example-ssl.pem";

    private static final String TYPE_FILE = "file";
    private static final String TYPE_TOKEN = "token";

    /**
     * The stand-in SGD server's sample settings, whose members are server.example, with both
     * certificates, and server2.example, with only a peer certificate.
     */
    private static final String STANDIN_DIR = "stubs/standin";
    private static final String TOKEN = "token-1234";
    private static final String CREDS_WRONG = "/creds-wrong";
    private static final String PEER2_FILE = INFO_DIR + "/server2.example-peer.pem";
    private static final String ERROR_FILE = INFO_DIR + "/error";

    private static String baseDir;
    private static HttpServer server;
    private static String serverUrl;

    /**
     * Starts the stand-in SGD server with its sample settings on a free port.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        final Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(STANDIN_DIR, "sgd-server.properties"))) {
            settings.load(in);
        }
        // Port 0 lets the system pick a free port; the real port is read back from the bound
        // address for serverUrl.
        settings.setProperty("port", "0");
        server = SgdServer.start(settings, Path.of(STANDIN_DIR));
        serverUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void init() {
        // Each test can construct its own GatewayDeploy instances; the shared install dir is read
        // fresh here.
        baseDir = System.getProperty(TEST_RESOURCE_DIR_PROP);
    }

    @After
    public void tidyup() {
        // Every file a test can create is removed so the assertFalse checks in assertDeployed and
        // readError never see output from an earlier test.
        removeFile(baseDir + MEMBERS_FILE);
        removeFile(baseDir + PEER_FILE);
        removeFile(baseDir + SSL_FILE);
        removeFile(baseDir + PEER2_FILE);
        removeFile(baseDir + ERROR_FILE);
    }

    /**
     * Deploys to the stand-in server as main does, writing a fault to the error file.
     */
    private static void deploy(final String pemFile, final String type,
            final String authParam) throws RemoteException, XMLStreamException, IOException {
        // Invalid arguments make the constructor throw before any request is sent; only
        // SoapWebserviceException is caught, so any other RemoteException fails the test.
        final GatewayDeploy gd = new GatewayDeploy(GW_NAME, serverUrl, baseDir, pemFile,
                type, authParam);
        try {
            gd.parse(gd.deploy());
        } catch (SoapWebserviceException e) {
            gd.writeError(e);
        }
    }

    private static void assertDeployed() throws IOException {
        // One line per member, each "name url" with a trailing newline, in the order the server
        // returns them.
        Assert.assertEquals("server.example https://server.example:443\n"
                + "server2.example https://server2.example:443\n",
                Files.readString(Path.of(baseDir + MEMBERS_FILE)));
        Assert.assertEquals(Files.readString(Path.of(STANDIN_DIR, "server-peer.pem")),
                Files.readString(Path.of(baseDir + PEER_FILE)));
        Assert.assertEquals(Files.readString(Path.of(STANDIN_DIR, "server-ssl.pem")),
                Files.readString(Path.of(baseDir + SSL_FILE)));
        Assert.assertEquals(Files.readString(Path.of(STANDIN_DIR, "server2-peer.pem")),
                Files.readString(Path.of(baseDir + PEER2_FILE)));
        // server2.example has no SSL certificate, so sslCert stays null in parse and no SSL file
        // is written for it.
        Assert.assertFalse(Files.exists(Path.of(baseDir + INFO_DIR + "/server2.example-ssl.pem")));
        Assert.assertFalse(Files.exists(Path.of(baseDir + ERROR_FILE)));
    }

    private static String readError() throws IOException {
        return Files.readString(Path.of(baseDir + ERROR_FILE));
    }

    @Test
    public void deployWithCredsFile() throws Exception {
        deploy(baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_VALID);
        assertDeployed();
    }

    @Test
    public void deployWithToken() throws Exception {
        deploy(baseDir + GW_PEM, TYPE_TOKEN, TOKEN);
        assertDeployed();
    }

    /**
     * A wrong password gets an empty answer, which the tool turns into its rejection message;
     * an unknown token gets the server's fault.
     */
    @Test
    public void rejectedAuthenticationWritesError() throws Exception {
        // With a wrong password authenticate returns an empty string, so createSession throws its
        // own rejection fault; that text lacks the deploy exception prefix, so writeError stores
        // it unchanged.
        deploy(baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_WRONG);
        Assert.assertTrue(readError().startsWith("The server has rejected the request."));
        // writeToFile deletes the old error file first, so this fault replaces the previous
        // message rather than appending.
        deploy(baseDir + GW_PEM, TYPE_TOKEN, "unknown");
        Assert.assertEquals("Unknown token", readError());
        // Both failures happen before parse runs, so no members file is written.
        Assert.assertFalse(Files.exists(Path.of(baseDir + MEMBERS_FILE)));
    }

    /**
     * The server's deploy fault carries the exception's class name, which is left out of the
     * error file.
     */
    @Test
    public void nameInUseWritesError() throws Exception {
        // The first deploy takes the gateway name; repeating it with another certificate makes the
        // server answer with a deploy fault.
        deploy(baseDir + GW_PEM, TYPE_TOKEN, TOKEN);
        // Any readable, non-empty file passes readCert, so a member's peer PEM serves as a
        // different gateway certificate.
        deploy(STANDIN_DIR + "/server2-peer.pem", TYPE_TOKEN, TOKEN);
        // A fault "com.sco.tta.server.gateway.deploy.GatewayDeployException: Name in use" splits
        // on ':' into the class name and " Name in use", and trimming the second part leaves "Name
        // in use".
        Assert.assertEquals("Name in use", readError());
    }

    private static void removeFile(String file) {
        try {
            Files.deleteIfExists(Path.of(file));
        } catch (IOException io) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyName() {
        // Empty name
        new GatewayDeploy("", SECURE_URL, baseDir, baseDir + GW_PEM, TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    /**
     * An empty URL gives "/soap/services/document/gateway", which has no protocol, so setupLocator
     * fails.
     */
    @Test(expected = IllegalArgumentException.class)
    public void emptySgdUrl() {
        // Empty SGD URL
        new GatewayDeploy(GW_NAME, "", baseDir, baseDir + GW_PEM, TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidSgdUrl() {
        // Invalid SGD URL
        new GatewayDeploy(GW_NAME, INVALID_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, baseDir + CREDS_VALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidInstallDir() {
        // Invalid install dir 
        new GatewayDeploy(GW_NAME, SECURE_URL, "", baseDir + GW_PEM, TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    /**
     * An empty pem path fails the isEmpty check and leaves cert unread.
     */
    @Test(expected = IllegalArgumentException.class)
    public void emptyPemFile() {
        // Empty pem file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, "", TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    /**
     * No slash separates baseDir from gw2.pem, so the path names no existing file, readCert leaves
     * cert null and the check fails.
     */
    @Test(expected = IllegalArgumentException.class)
    public void pemFileDoesNotExist() {
        // Non-existent pem file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + "gw2.pem",
                TYPE_FILE, baseDir + CREDS_VALID);
    }

    /**
     * Opening an empty path throws, readCredentials logs it and haveCredentials stays false.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingCredsFile() {
        // Missing creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, "");
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidCredsFile() {
        // Invalid creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, "none");
    }

    /**
     * The file lacks a password, so readCredentials does not set haveCredentials.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingCreds() {
        // Missing the password in the creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, baseDir + CREDS_INVALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void promptWithoutConsole() {
        // The tests run without a terminal, so there is no console to prompt at
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM);
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseNull() throws XMLStreamException, IOException {
        // Construction succeeds with an unreachable URL because setupLocator only builds URLs and
        // makes no connection.
        GatewayDeploy gd = new GatewayDeploy(GW_NAME, SECURE_URL, baseDir,
                baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_VALID);
        gd.parse(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseEmpty() throws XMLStreamException, IOException {
        GatewayDeploy gd = new GatewayDeploy(GW_NAME, SECURE_URL, baseDir,
                baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_VALID);
        gd.parse("");
    }

    /**
     * Mismatched tags must end in XMLStreamException, whether the parser throws it or returns null
     * and parse throws it.
     */
    @Test(expected = XMLStreamException.class)
    public void parseInvalid() throws XMLStreamException, IOException {
        GatewayDeploy gd = new GatewayDeploy(GW_NAME, SECURE_URL, baseDir,
                baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_VALID);
        gd.parse("<invalid><xml></invalid>");
    }

    @Test
    public void parseValidData() throws XMLStreamException, IOException, OutOfMemoryError, SecurityException {
        final GatewayDeploy gd = new GatewayDeploy(GW_NAME, SECURE_URL,
                baseDir, baseDir + GW_PEM, TYPE_FILE, baseDir + CREDS_VALID);
        gd.parse(TEST_XML);

        // Check files
        final Path membersFile = Path.of(baseDir + MEMBERS_FILE);
        final Path peerFile = Path.of(baseDir + PEER_FILE);
        final Path sslFile = Path.of(baseDir + SSL_FILE);
        Assert.assertTrue(Files.exists(membersFile));
        Assert.assertTrue(Files.exists(peerFile));
        Assert.assertTrue(Files.exists(sslFile));

        // Verify contents
        Assert.assertEquals("server.example https://server.example:443",
                Files.readString(membersFile).replaceAll("\n", ""));
        Assert.assertEquals("1234", Files.readString(peerFile));
        Assert.assertEquals("5678", Files.readString(sslFile));
    }

    /**
     * An empty token is stored but fails the non-empty token check, and no credentials were read.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingToken() {
        // Empty token
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir
                + GW_PEM, TYPE_TOKEN, "");
    }

    /**
     * An unknown type matches no case, so neither a token nor credentials are set and the
     * constructor throws.
     */
    @Test(expected = IllegalArgumentException.class)
    public void invalidType() {
        // Unknown auth type
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir
                + GW_PEM, "unknown", "");
    }
}
