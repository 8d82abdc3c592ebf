/*
 * Starts Jetty on a free port with the web app folder and adds the JNDI configurations, so the
 * DataSource from jetty-env.xml gets bound. It then drives the resource over HTTP with
 * java.net.http. One test round-trips PUT, GET and DELETE on two files; the other calls
 * VOSpaceBackMetadata directly under the web app's class loader. Both tests share one server,
 * which is stopped once after them. UUID suffixes keep names distinct on every run against the
 * shared database.
 */
package it.raldedex.oats.vospacebackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.raldedex.oats.vospacebackend.implementation.VOSpaceBackMetadata;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app as Jetty serves it, with its own web.xml and jetty-env.xml, against MariaDB.
 */
public class VOSpaceBackendWebAppTest {
    private static Server server;
    private static WebAppContext webapp;
    private static String base;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back once the server has
        // started.
        server = new Server(0);
        // EnvConfiguration and PlusConfiguration come after FragmentConfiguration so that
        // jetty-env.xml is processed and its resources are bound in JNDI, where the metadata code
        // looks up its DataSource.
        Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        webapp = new WebAppContext("src/main/webapp", "/");
        // Classes are loaded from the parent (test) class path before the web app's own, so both
        // sides use the same class definitions.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // Server(int) creates a single connector, so index 0 is the one listening on the chosen
        // port.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/myResource";
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        server.stop();
    }

    private HttpResponse<byte[]> send(String method, String path, byte[] body) throws Exception {
        // GET and DELETE pass null and send no body; the Content-Type header is set on every
        // request anyway.
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher)
                .header("Content-Type", "application/octet-stream").build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void putGetAndDeleteFiles() throws Exception {
        String id = UUID.randomUUID().toString();
        byte[] first = ("first " + id).getBytes();
        // The bytes 0, 255, LF and CR would change under any text conversion, so this checks that
        // the round trip is exactly binary.
        byte[] second = new byte[] {0, 1, 2, (byte) 255, 10, 13};

        assertEquals(201, send("PUT", "?fileName=one-" + id + "&relativePath=a/" + id, first).statusCode());
        // The "/params" path must reach the same resource; the file is read back both with and
        // without that prefix.
        assertEquals(201, send("PUT", "/params?fileName=two-" + id + "&relativePath=b", second).statusCode());
        assertArrayEquals(first, send("GET", "?fileName=one-" + id, null).body());
        assertArrayEquals(second, send("GET", "/params?fileName=two-" + id, null).body());

        // A successful delete sends no entity, hence 204.
        assertEquals(204, send("DELETE", "?fileName=one-" + id, null).statusCode());
        assertEquals(404, send("GET", "?fileName=one-" + id, null).statusCode());
        // The metadata row is gone, so the second DELETE fails the existence check and gets 404.
        assertEquals(404, send("DELETE", "?fileName=one-" + id, null).statusCode());
        // Deleting one file must leave the other readable.
        assertArrayEquals(second, send("GET", "?fileName=two-" + id, null).body());
        assertEquals(404, send("GET", "?fileName=unknown-" + id, null).statusCode());
    }

    @Test
    public void putRequestIsReadBack() throws Exception {
        String stored = UUID.randomUUID().toString();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The web app's JNDI environment is the one of its class loader.
        thread.setContextClassLoader(webapp.getClassLoader());
        try {
            VOSpaceBackMetadata metadata = new VOSpaceBackMetadata();
            // The first insert for a fresh id is expected to succeed.
            assertTrue((Boolean) metadata.setPutRequest(stored, "node-" + stored).get("ifSuccessful"));
            HashMap result = metadata.getPutRequest(stored);
            assertTrue((Boolean) result.get("ifSuccessful"));
            assertEquals("node-" + stored, result.get("nodeID"));
            // A nodeID longer than its column makes the insert fail after a successful call.
            assertFalse((Boolean) metadata.setPutRequest(stored, "node-" + "x".repeat(255)).get("ifSuccessful"));
            // An unknown id gives a false flag rather than an exception.
            assertFalse((Boolean) metadata.getPutRequest("unknown-" + stored).get("ifSuccessful"));
        } finally {
            // Restores the original loader so the swap does not leak into other tests on this
            // thread.
            thread.setContextClassLoader(loader);
        }
    }
}
