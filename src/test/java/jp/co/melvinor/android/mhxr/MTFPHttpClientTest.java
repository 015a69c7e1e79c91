/*
 * Runs MTFPHttpClient against an HTTP server inside the test and plays the engine's side of the
 * exchange. Each step of a request arrives as a notifyEvent MTFPHttpOnRequestResponse call
 * carrying an event code, the client id and a detail. The test then reads the header or a body
 * piece through the client's buffer methods and calls signalFromCpp so the client goes on. The
 * server handler records every request and picks its answer by path, so each test only chooses a
 * URL, a method and settings.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's part is played here: it answers each event of the client as the native code does. */
@RunWith(RobolectricTestRunner.class)
public class MTFPHttpClientTest {
	/**
	 * Refilled from a fixed seed before each test; at 12000 bytes it is larger than one 5120-byte
	 * piece, so it must come in several.
	 */
	private static final byte[] BIG = new byte[12000];
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	/**
	 * Written on a server thread and read by the test, hence volatile; hits likewise counts
	 * requests so a test can wait for one or rule it out.
	 */
	private volatile String request;
	private volatile int hits;
	/**
	 * Index of the next unread client event, kept across run calls so a later request does not
	 * reread earlier events.
	 */
	private int seen;
	private String log;
	private int status;
	private int length;
	private int location;

	/** Records each request and answers by path: a large body, an error, a redirect, or an answer that never comes. */
	private final HttpHandler handler = x -> {
		String p = x.getRequestURI().getPath();
		// getFirst gives null for a missing header, so a request without headers records "null
		// null".
		request = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-A") + " "
				+ x.getRequestHeaders().getFirst("X-B") + " " + new String(x.getRequestBody().readAllBytes());
		hits++;
		byte[] out = p.equals("/big") ? BIG : ("page " + p).getBytes();
		if (p.equals("/old")) {
			x.getResponseHeaders().add("Location", "/new");
		}
		if (p.equals("/hang")) {
			try {
				// Holds /hang until the test ends; shutdownNow in tearDown interrupts it.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
		// /missing gives 404, /old gives 302 and anything else 200, each with a body so error
		// pages can be checked.
		x.sendResponseHeaders(p.equals("/missing") ? 404 : p.equals("/old") ? 302 : 200, out.length);
		x.getResponseBody().write(out);
		x.close();
	};

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		new Random(7).nextBytes(BIG);
		// Port 0 takes any free port; base is built from the one bound.
		server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		pool.shutdownNow();
	}

	private HttpServer start(HttpServer s) {
		// One context on "/" handles every path.
		s.createContext("/", handler);
		s.setExecutor(pool);
		s.start();
		return s;
	}

	private Object[] next(int id) throws InterruptedException {
		// Waits up to about 10 s for the next unread event and checks that it belongs to client 5,
		// the id every client here is built with.
		for (int i = 0; i < 2000; i++) {
			List<Engine.Call> calls = Engine.calls("notifyEvent MTFPHttpOnRequestResponse");
			if (calls.size() > seen) {
				Object[] args = calls.get(seen++).args;
				assertEquals(id, args[1]);
				return args;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the engine got no event");
	}

	/** Sends one request and plays the engine until its end: the body, or null after a status event. */
	private byte[] run(MTFPHttpClient c, String url, int method, String headers, String body) throws Exception {
		log = "";
		c.sendRequest(url, method, headers, body.getBytes(), body.length());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			// Codes seen here: 0 header ready, 1 a body piece, 2 the last piece, 3 failure with
			// its reason in e[2].
			Object[] e = next(5);
			int code = (Integer) e[0];
			log += code;
			if (code == 3) {
				log += ":" + e[2];
				c.CleanUp();
				return null;
			}
			if (code == 0) {
				// getResponseHeader writes the status and the content length as two ints and
				// returns the Location length that the redirect test uses.
				ByteBuffer header = ByteBuffer.allocateDirect(8);
				location = c.getResponseHeader(header);
				status = header.getInt(0);
				length = header.getInt(4);
			} else {
				ByteBuffer piece = ByteBuffer.allocateDirect(5124);
				// A piece is a 4-byte length then the bytes, at most 5120 of them, which fits the
				// 5124-byte buffer.
				assertEquals(0, c.getRequestBody(piece));
				byte[] bytes = new byte[piece.getInt(0)];
				assertTrue(bytes.length <= 5120);
				piece.position(4);
				piece.get(bytes);
				out.write(bytes);
			}
			if (code == 2) {
				// CleanUp ends this request; the same client can send again afterwards, as the
				// next test does.
				c.CleanUp();
				return out.toByteArray();
			}
			// Without this signal the client waits and sends no further event.
			c.signalFromCpp();
		}
	}

	private MTFPHttpClient client() {
		return new MTFPHttpClient(RuntimeEnvironment.getApplication(), 5);
	}

	@Test
	public void getSendsHeadersAndHandsTheBodyOnInPieces() throws Exception {
		assertArrayEquals(BIG, run(client(), base + "/big", 0, "X-A: 1\r\nX-B: two", ""));
		assertEquals("GET /big 1 two ", request);
		assertEquals(200, status);
		assertEquals(12000, length);
		// 12000 bytes need at least three pieces of at most 5120, and the log shows exactly that:
		// header, two pieces, last piece, "0112".
		assertEquals("0112", log);
	}

	@Test
	public void postAndPutSendTheBodyAndDeleteTheMethod() throws Exception {
		MTFPHttpClient c = client();
		// Method 1 is POST, 2 PUT and 3 DELETE; 0 was GET above.
		run(c, base + "/m", 1, null, "abc");
		assertEquals("POST /m null null abc", request);
		run(c, base + "/m", 2, null, "xyz");
		assertEquals("PUT /m null null xyz", request);
		assertEquals("page /m", new String(run(c, base + "/m", 3, null, "")));
		assertEquals("DELETE /m null null ", request);
	}

	@Test
	public void errorStatusHandsOnTheErrorBody() throws Exception {
		assertEquals("page /missing", new String(run(client(), base + "/missing", 0, null, "")));
		assertEquals(404, status);
		// The 404 body comes as one last piece straight after the header.
		assertEquals("02", log);
	}

	@Test
	public void redirectReachesTheEngineOrIsFollowed() throws Exception {
		MTFPHttpClient c = client();
		// By default the 302 is handed to the engine, not followed.
		run(c, base + "/old", 0, null, "");
		assertEquals(302, status);
		// Sized by the length getResponseHeader returned.
		ByteBuffer url = ByteBuffer.allocate(location);
		assertEquals(0, c.getLocationUrl(url));
		assertEquals("/new", new String(url.array()));
		// A second argument of 1 makes the client follow the redirect.
		c.setSettingFlags(null, 1, 0);
		assertEquals("page /new", new String(run(c, base + "/old", 0, null, "")));
		assertEquals(200, status);
	}

	@Test
	public void certificateBytesTrustTheLocalHttpsServerAndAnUnknownNameSendsNothing() throws Exception {
		File dir = Files.createTempDirectory("net").toFile();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String keys = dir + "/keys.p12";
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1", "-keystore", keys, "-storepass", "secret").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-alias", "s", "-keystore", keys, "-storepass", "secret",
				"-file", dir + "/s.cer").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		String url = "https://127.0.0.1:" + start(https).getAddress().getPort() + "/s";
		try {
			// Without that certificate the request fails with reason 2 and no body.
			assertNull(run(client(), url, 0, null, ""));
			assertEquals("3:2", log);
			MTFPHttpClient c = client();
			byte[] cert = Files.readAllBytes(new File(dir, "s.cer").toPath());
			// Trusting the exported certificate bytes lets the same request succeed.
			c.setCertificate(cert, cert.length);
			assertEquals("page /s", new String(run(c, url, 0, null, "")));
			c = client();
			c.setCertificate("missing");
			int before = hits;
			c.sendRequest(url, 0, null, new byte[0], 0);
			// An unknown certificate name fails at once with [3, 5, 2] and the request never
			// reaches the server.
			assertArrayEquals(new Object[] { 3, 5, 2 }, next(5));
			assertEquals(before, hits);
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void refusedConnectionAndCleanUpEndWithStatus2() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A port closed just after binding refuses the connection, which also ends with reason 2.
		assertNull(run(client(), "http://127.0.0.1:" + closed.getLocalPort() + "/", 0, null, ""));
		assertEquals("3:2", log);
		MTFPHttpClient c = client();
		c.sendRequest(base + "/hang", 0, null, new byte[0], 0);
		// Waits until the server holds the request, so CleanUp meets it in flight.
		while (hits == 0) {
			Thread.sleep(5);
		}
		c.CleanUp();
		Object[] e = next(5);
		assertEquals(3, e[0]);
		assertEquals(2, e[2]);
		// CleanUp while a full buffer waits for the engine ends the request thread too.
		MTFPHttpClient full = client();
		full.sendRequest(base + "/big", 0, null, new byte[0], 0);
		assertEquals(0, next(5)[0]);
		full.signalFromCpp();
		assertEquals(1, next(5)[0]);
		Thread reader = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The request thread is found among all live threads by its client field.
			if (t instanceof MTFPHttpClient.HttpGetTask && ((MTFPHttpClient.HttpGetTask) t).client == full) reader = t;
		}
		full.CleanUp();
		reader.join(5000);
		assertFalse(reader.isAlive());
		e = next(5);
		assertEquals(3, e[0]);
		assertEquals(2, e[2]);
	}

	@Test
	public void proxySettingSendsTheRequestThroughTheProxy() throws Exception {
		MTFPHttpClient c = client();
		c.setSettingFlags(server.getAddress().getHostString() + ":" + server.getAddress().getPort(), 0, 0);
		// A .invalid host never resolves, so the answer can only come through the proxy, and the
		// proxy receives the full URL as the request target.
		assertEquals("page /via", new String(run(c, "http://proxied.invalid/via", 0, null, "")));
		assertEquals("GET http://proxied.invalid/via null null ", request);
	}
}
