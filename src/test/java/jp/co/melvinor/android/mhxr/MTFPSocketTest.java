/*
 * Runs each case against a node server on a free local port, connects MTFPSocket to it and checks
 * which calls reach Engine: onConnect, echoed bytes as onReceive, a measured round trip, and
 * onDisconnect only when the server goes away. startServer blocks until the server prints its
 * listening line; stopServer disconnects if still connected and waits for the process to end.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;
import io.socket.thread.EventThread;

@RunWith(RobolectricTestRunner.class)
public class MTFPSocketTest {
	private Process server;
	private String uri;
	private final MTFPSocket socket = new MTFPSocket();

	@Before
	public void startServer() throws Exception {
		Engine.clear();
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Reads the server's output until a line starts with listening or the stream ends.
		for (String line = ""; line != null && !line.startsWith("listening"); line = output.readLine()) {
		}
		uri = "http://127.0.0.1:" + port;
	}

	@After
	public void stopServer() throws Exception {
		if (socket.isConnecting()) {
			socket.disconnect();
		}
		server.destroy();
		// Waiting for exit keeps one case's server from outliving it into the next case.
		server.waitFor();
	}

	private void connect() throws Exception {
		assertTrue(socket.connect(uri));
		// Fails if no onConnect call arrives within 5000 ms.
		Engine.Call call = Engine.await("onConnect", 5000);
		assertEquals(true, call.args[0]);
		assertTrue(socket.isConnecting());
	}

	/** Waits until socket.io's event thread has run what was queued on it so far. */
	private static void drainEventThread() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		EventThread.nextTick(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void connectTellsEngineAndHeartbeatMeasuresRoundTrip() throws Exception {
		connect();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 5 ms for up to 5 s, because the round trip reads 0 until it has been
		// measured.
		while (socket.getRoundTripTime() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue(socket.getRoundTripTime() > 0);
	}

	@Test
	public void eventsEchoToEngineAsBytes() throws Exception {
		connect();
		socket.registerEvent("chat", (byte) 7);
		assertTrue(socket.emit("chat", new byte[] {1, 2, -3}));
		Engine.Call call = Engine.await("onReceive", 5000);
		assertEquals(7, call.args[0]);
		assertArrayEquals(new byte[] {1, 2, -3}, (byte[]) call.args[1]);
		assertEquals(3, call.args[2]);

		// Cleared so get(0) below finds the listener's own call, not the earlier echo.
		Engine.clear();
		// Called directly on the test thread, so no wait is needed; 300 does not fit a byte and
		// arrives as 44 (300 - 256), while -1 stays -1.
		socket.new MessageListener(socket, (byte) 9).call("[1,300,-1]");
		call = Engine.calls("onReceive").get(0);
		assertEquals(9, call.args[0]);
		assertArrayEquals(new byte[] {1, 44, -1}, (byte[]) call.args[1]);
		assertEquals(3, call.args[2]);
	}

	@Test
	public void emitWhileNotConnectedAnswersFalse() throws Exception {
		connect();
		socket.disconnect();
		assertFalse(socket.emit("chat", new byte[] {1}));
	}

	@Test
	public void disconnectTellsEngineNothing() throws Exception {
		connect();
		socket.disconnect();
		assertFalse(socket.isConnecting());
		// Drained first so an onDisconnect queued on the event thread would already be recorded
		// before the check.
		drainEventThread();
		assertTrue(Engine.calls("onDisconnect").isEmpty());
	}

	@Test
	public void serverStopTellsEngineOnDisconnect() throws Exception {
		connect();
		server.destroy();
		Engine.Call call = Engine.await("onDisconnect", 5000);
		assertEquals(true, call.args[0]);
		assertFalse(socket.isConnecting());
	}
}
