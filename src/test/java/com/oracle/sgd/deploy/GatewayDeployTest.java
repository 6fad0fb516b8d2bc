package com.oracle.sgd.deploy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Basic unit tests for GatewayDeploy
 */
public class GatewayDeployTest {

    /**
     * The directory named by this property must hold gw.pem, creds-valid, creds-missing and an
     * existing proxy/var/info directory.
     */
    private static final String TEST_RESOURCE_DIR_PROP = "sgdg.test.resource.dir";
    private static final String GW_NAME = "gateway.example";
    private static final String GW_PEM = "/gw.pem";
    private static final String CREDS_VALID = "/creds-valid";
    private static final String CREDS_INVALID = "/creds-missing";
    /**
     * No trailing slash here. These paths are only joined to baseDir by the tests, each adding its
     * own leading slash.
     */
    private static final String INFO_DIR = "/proxy/var/info";
    private static final String SECURE_URL = "https://server.example:443";
    private static final String INVALID_URL = "https//server.example:443";

    /**
     * One arraymember with all four attributes, so parse should write the members file and both
     * certificate files.
     */
    private static final String TEST_XML = "<obj name=\"arraymember\">"
            + "<attr name=\"name\">server.example</attr>"
            + "<attr name=\"url\">https://server.example:443</attr>"
            + "<attr name=\"peercertificate\">1234</attr>"
            + "<attr name=\"sslcertificate\">5678</attr></obj>";

    private static final String MEMBERS_FILE = INFO_DIR + "/array-members";
    /**
     * Names follow the member name plus "-peer.pem" and "-ssl.pem".
     */
    private static final String PEER_FILE = INFO_DIR + "/server.example-peer.pem";
    private static final String SSL_FILE = INFO_DIR + "/server.example-ssl.pem";

    private static final String TYPE_FILE = "file";
    private static final String TYPE_TOKEN = "token";

    private static String baseDir;

    @Before
    public void init() {
        baseDir = System.getProperty(TEST_RESOURCE_DIR_PROP);
    }

    /**
     * Removes the files parse writes, so each test starts without them. A missing file is fine,
     * and delete errors are ignored.
     */
    @After
    public void tidyup() {
        removeFile(baseDir + MEMBERS_FILE);
        removeFile(baseDir + PEER_FILE);
        removeFile(baseDir + SSL_FILE);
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
     * An empty URL leaves only the relative SOAP path, which has no scheme, so the locator is not
     * set up.
     */
    @Test(expected = IllegalArgumentException.class)
    public void emptySgdUrl() {
        // Empty SGD URL
        new GatewayDeploy(GW_NAME, "", baseDir, baseDir + GW_PEM, TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    /**
     * "https//" lacks the colon after the scheme, so the URL is malformed.
     */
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

    @Test(expected = IllegalArgumentException.class)
    public void emptyPemFile() {
        // Empty pem file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, "", TYPE_FILE,
                baseDir + CREDS_VALID);
    }

    /**
     * "gw2.pem" is joined without a slash, so it names a file beside baseDir rather than inside
     * it. Either way no such file exists, and cert stays null.
     */
    @Test(expected = IllegalArgumentException.class)
    public void pemFileDoesNotExist() {
        // Non-existent pem file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + "gw2.pem",
                TYPE_FILE, baseDir + CREDS_VALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingCredsFile() {
        // Missing creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, "");
    }

    /**
     * "none" is a relative path expected not to exist.
     */
    @Test(expected = IllegalArgumentException.class)
    public void invalidCredsFile() {
        // Invalid creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, "none");
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingCreds() {
        // Missing the password in the creds file
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir + GW_PEM,
                TYPE_FILE, baseDir + CREDS_INVALID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseNull() throws XMLStreamException, IOException {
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
     * Mismatched tags. The test requires XMLStreamException, whether the parser throws it or
     * returns null.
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
     * An empty token counts as no token, and no credentials are read for type token.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingToken() {
        // Empty token
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir
                + GW_PEM, TYPE_TOKEN, "");
    }

    /**
     * An unknown type reads no credentials and sets no token, so construction fails.
     */
    @Test(expected = IllegalArgumentException.class)
    public void invalidType() {
        // Unknown auth type
        new GatewayDeploy(GW_NAME, SECURE_URL, baseDir, baseDir
                + GW_PEM, "unknown", "");
    }
}
