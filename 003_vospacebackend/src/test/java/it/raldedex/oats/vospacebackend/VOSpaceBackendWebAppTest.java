/*
 * Runs the web app in Jetty on a free port with the JNDI configurations and addresses files by
 * path segments under /myResource/token/. The segment before the file name is the stored name on
 * PUT; GET and DELETE look up by the file name alone, so any value works there. A third test
 * checks that outside the web app's class loader the metadata lookup fails with
 * DATABASE_DRIVER_NOT_FOUND.
 */
package it.raldedex.oats.vospacebackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.raldedex.oats.vospacebackend.exceptions.ExceptionMessage;
import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;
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
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// "token" fills the route's security token segment, which the resource does not check.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/myResource/token/";
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	private HttpResponse<byte[]> send(String method, String path, byte[] body) throws Exception {
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher)
				.header("Content-Type", "application/octet-stream").build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	public void putGetAndDeleteFiles() throws Exception {
		String id = UUID.randomUUID().toString();
		byte[] first = ("first " + id).getBytes();
		byte[] second = new byte[] {0, 1, 2, (byte) 255, 10, 13};

		// The bytes are stored as s1-id, and the metadata row is keyed by one-id.
		assertEquals(201, send("PUT", "s1-" + id + "/one-" + id, first).statusCode());
		assertEquals(201, send("PUT", "s2-" + id + "/two-" + id, second).statusCode());
		assertArrayEquals(first, send("GET", "s1-" + id + "/one-" + id, null).body());
		// "x" differs from the stored name s2-id, yet the file is found, because lookup goes by
		// fileToManage only.
		assertArrayEquals(second, send("GET", "x/two-" + id, null).body());

		assertEquals(204, send("DELETE", "x/one-" + id, null).statusCode());
		assertEquals(404, send("GET", "x/one-" + id, null).statusCode());
		// The second DELETE finds no metadata row and returns 404.
		assertEquals(404, send("DELETE", "x/one-" + id, null).statusCode());
		assertArrayEquals(second, send("GET", "x/two-" + id, null).body());
		assertEquals(404, send("GET", "x/unknown-" + id, null).statusCode());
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
			assertTrue((Boolean) metadata.setPutRequest(stored, "vos://example!vospace/" + stored).get("ifSuccessful"));
			HashMap result = metadata.getPutRequests(stored);
			assertTrue((Boolean) result.get("ifSuccessful"));
			// The read-back map exposes the URI under the key "vosuri".
			assertEquals("vos://example!vospace/" + stored, result.get("vosuri"));
			// A vosuri longer than its column makes the insert fail after a successful call.
			assertFalse((Boolean) metadata.setPutRequest(stored, "vos://example!vospace/" + "x".repeat(1024)).get("ifSuccessful"));
		} finally {
			// Restores the test's own loader for the tests that follow.
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void noDataSourceBound() throws Exception {
		try {
			// Runs under the test thread's own loader, without the web app's JNDI environment, so
			// the lookup must throw; fail() catches the case where it returns normally.
			new VOSpaceBackMetadata().getFile("any");
			fail();
		} catch (VOSpaceBackendException e) {
			assertEquals(ExceptionMessage.getMessage("DATABASE_DRIVER_NOT_FOUND"), e.getMessage());
		}
	}
}
