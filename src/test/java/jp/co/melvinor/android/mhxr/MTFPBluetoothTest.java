/*
 * Drives MTFPBluetooth on Robolectric's Bluetooth shadows and checks what it reports to the
 * engine, which records each notifyEvent call. setUp gives every test an enabled adapter, a bonded
 * device named Pad and a second device that is neither bonded nor named. Helpers send system
 * broadcasts and run the main looper so receivers fire, and poll the recorded events. Other
 * helpers act as peers through the shadow sockets' pipes: they connect to the listening thread's
 * server socket, write bytes or drop away. Events pile up over a test, so each expect names the
 * whole list so far.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import engine.Engine;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's Bluetooth shadows stand for the radio; their sockets' pipes play the peers. */
@RunWith(RobolectricTestRunner.class)
public class MTFPBluetoothTest {
	private Activity activity;
	private BluetoothAdapter adapter;
	private BluetoothDevice a;
	private BluetoothDevice b;
	private MTFPBluetooth bt;

	@Before
	public void setUp() {
		// Engine records calls statically, so it is cleared first or an earlier test's events
		// would show up in expect.
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		a = adapter.getRemoteDevice("00:11:22:33:44:55");
		b = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(a).setName("Pad");
		// Only a is bonded, so it is the one device known before any discovery; b must be found by
		// a broadcast.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(a)));
		bt = new MTFPBluetooth(activity);
		bt.setLocalSessionId("00001101-0000-1000-8000-00805f9b34fb");
	}

	/** Waits until the engine's Bluetooth events are these, each as [code, values...]. */
	private void expect(String events) throws InterruptedException {
		// Polls every 5 ms for up to about 5 s until the joined events match, then asserts, so a
		// slow background thread still passes and a mismatch fails only after the wait; e.g. after
		// two connects the string reads "[3][5, 0][5, -1]".
		String got = "";
		for (int i = 0; i < 1000 && !got.equals(events); i++) {
			Thread.sleep(5);
			got = "";
			for (Engine.Call call : Engine.calls("notifyEvent MTFPBluetoothEvent")) {
				got += Arrays.toString(call.args);
			}
		}
		assertEquals(events, got);
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		// Receivers run on the main looper, which Robolectric leaves paused; idling it delivers
		// the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void found(String action, BluetoothDevice device) {
		// The cast picks putExtra's Parcelable overload.
		broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, (Parcelable) device));
	}

	/** The peer sends one byte and goes away: its writing thread ends, so the next read fails. */
	private void vanish(BluetoothSocket socket) throws InterruptedException {
		Thread peer = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write(1);
			} catch (Exception e) {
			}
		});
		peer.start();
		// Joining ends the writer thread before the method returns, so the pipe already has a dead
		// writer when the library reads past the byte.
		peer.join();
	}

	private ShadowBluetoothServerSocket serverSocket() {
		// The listening thread keeps its server socket in a private field, reached by reflection;
		// listen must have run, or mListenThread is null.
		return shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(bt.mListenThread, "serverSocket"));
	}

	/** A peer arrives and waits until the listening thread has closed its socket. */
	private void refuse(BluetoothDevice device) throws InterruptedException {
		Object socket = shadowOf(serverSocket().deviceConnected(device));
		// Polls the shadow socket's state for up to about 5 s so the next step sees the refusal
		// finished.
		for (int i = 0; i < 1000 && !ReflectionHelpers.getField(socket, "state").toString().equals("CLOSED"); i++) {
			Thread.sleep(5);
		}
	}

	/** Robolectric's server socket does not wake a waiting accept when closed; an interrupt makes it throw, as the real one does. */
	private void stopListening() throws InterruptedException {
		Thread listener = bt.mListenThread;
		bt.listen_close();
		listener.interrupt();
		listener.join(5000);
		// The listening thread clears mListenThread as it ends, so null here shows it stopped
		// within the join's 5 s.
		assertNull(bt.mListenThread);
	}

	@Test
	public void initStartAndDiscoverableAskTheActivityAndRadioOffIsTold() throws Exception {
		assertTrue(bt.init());
		assertTrue(bt.start());
		shadowOf(adapter).setEnabled(false);
		assertFalse(bt.start());
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// Action and request code are joined into one string so a single assertion checks both.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE + MTFPJNI.REQUEST_ENABLE_BT, asked.intent.getAction() + asked.requestCode);
		bt.ensureBluetoothDiscoverable(2);
		asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE + MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, asked.intent.getAction() + asked.requestCode);
		// 10 and 13 are BluetoothAdapter's STATE_OFF and STATE_TURNING_OFF.
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, 10)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 13);
		broadcast(off);
		bt.CleanUp();
		broadcast(off);
		// The same broadcast went out twice but only one event 11 is seen: after CleanUp the
		// change is no longer reported.
		expect("[11]");
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(new MTFPBluetooth(activity).init());
	}

	@Test
	public void discoveryListsEachDeviceOnceAndDescribesThem() throws Exception {
		BluetoothDevice c = adapter.getRemoteDevice("00:11:22:33:44:77");
		// An 18-character name; the record below keeps only its first 16.
		shadowOf(c).setName("\u7aef\u672b".repeat(9));
		bt.discoverBluetoothDevice();
		found(BluetoothDevice.ACTION_FOUND, b);
		// b found twice still makes one entry.
		found(BluetoothDevice.ACTION_FOUND, b);
		found(BluetoothDevice.ACTION_NAME_CHANGED, a);
		found(BluetoothDevice.ACTION_NAME_CHANGED, c);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// This device arrives after discovery finished and is not among getDeviceNum's 3.
		found(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice("00:11:22:33:44:88"));
		expect("[3][3]");
		assertEquals(3, bt.getDeviceNum());
		ByteBuffer info = ByteBuffer.allocateDirect(200);
		bt.getDeviceInfo(info);
		info.flip();
		String records = "";
		// Each record is a 4-byte int length and then that many UTF-8 bytes, address before name,
		// in the order a, b, c; b has no name, so its address appears twice.
		while (info.hasRemaining()) {
			byte[] field = new byte[info.getInt()];
			info.get(field);
			records += new String(field, "UTF-8") + "|";
		}
		assertEquals("00:11:22:33:44:55|Pad|00:11:22:33:44:66|00:11:22:33:44:66|00:11:22:33:44:77|" + "\u7aef\u672b".repeat(8) + "|", records);
	}

	@Test
	public void clientConnectsIntoASlotAndAFailedSocketFreesIt() throws Exception {
		bt.discoverBluetoothDevice();
		// An address not among the known devices gives -1 and no event.
		assertEquals(-1, bt.connect("00:00:00:00:00:01"));
		assertEquals(1, bt.connect(a.getAddress()));
		// connect returned 1 and the event [5, 0] reports slot 0 connected.
		expect("[3][5, 0]");
		// The connect thread waits for this lock before it connects, so its socket is closed first.
		synchronized (bt) {
			assertEquals(1, bt.connect(a.getAddress()));
			bt.getPeerSocket(1).close();
		}
		// The second connect met its closed socket, reported -1 and freed its slot, so one peer
		// remains.
		expect("[3][5, 0][5, -1]");
		assertEquals(1, bt.countConnectedPeers());
		shadowOf(adapter).setEnabled(false);
		vanish(bt.getPeerSocket(0));
		// The byte arrives as [7, 0, 1] (slot, byte count) before the read fails; with the adapter
		// off, the loss of slot 0 comes as event 10.
		expect("[3][5, 0][5, -1][7, 0, 1][10, 0]");
	}

	@Test
	public void serverAcceptsPeersUnderTheLimitUnlessLockedAndTellsALostPeer() throws Exception {
		bt.ensureBluetoothDiscoverable(4);
		assertEquals(1, bt.listen());
		// A second listen while the thread runs gives -1.
		assertEquals(-1, bt.listen());
		serverSocket().deviceConnected(a);
		BluetoothSocket second = serverSocket().deviceConnected(b);
		expect("[4, 0][4, 1]");
		bt.mListenThread.interrupt();
		// Interrupting makes the waiting accept throw, reported as [4, -1].
		expect("[4, 0][4, 1][4, -1]");
		bt.setSessionLock(true);
		// With the session locked, the arriving peer is closed and no event is sent.
		refuse(adapter.getRemoteDevice("00:11:22:33:44:77"));
		stopListening();
		assertEquals(1, bt.listen());
		bt.ensureBluetoothDiscoverable(3);
		// With the lock still set and the limit now 3, a peer on the new listener is refused too.
		refuse(adapter.getRemoteDevice("00:11:22:33:44:88"));
		stopListening();
		vanish(second);
		// b's byte and then its loss, which here comes as [6, 1].
		expect("[4, 0][4, 1][4, -1][7, 1, 1][6, 1]");
	}

	@Test
	public void sessionDataGoesBothWaysUntilReleased() throws Exception {
		bt.ensureBluetoothDiscoverable(4);
		bt.listen();
		BluetoothSocket peer = serverSocket().deviceConnected(a);
		expect("[4, 0]");
		assertEquals(0, bt.sendSessionData(0, "hi".getBytes()));
		byte[] sent = new byte[2];
		assertEquals(2, shadowOf(peer).getOutputStreamSink().read(sent));
		assertEquals("hi", new String(sent));
		shadowOf(peer).getInputStreamFeeder().write("hello".getBytes());
		expect("[4, 0][7, 0, 5]");
		ByteBuffer received = ByteBuffer.allocate(8);
		// Five queued bytes are copied out; the second call returns 0 because the queue is now
		// empty.
		assertEquals(5, bt.JAVA_Recieve(0, received));
		assertEquals("hello", new String(received.array(), 0, 5));
		assertEquals(0, bt.JAVA_Recieve(0, received));
		stopListening();
		// Stopping the listener leaves accepted peers connected; releaseSession closes them and
		// empties slot 0, so sending gives -1 and close gives false.
		assertTrue(peer.isConnected());
		bt.releaseSession();
		assertFalse(peer.isConnected());
		assertEquals(-1, bt.sendSessionData(0, "hi".getBytes()));
		assertFalse(bt.close(0));
	}
}
