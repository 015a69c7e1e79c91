/*
 * Wraps a Socket.IO client for native code. Connection, disconnection and registered incoming
 * events are passed up through native callbacks, and outgoing binary messages go out through emit.
 * A connect event starts a timer that sends the current time as a heartbeat every 3000 ms,
 * skipping ticks while a reply is pending; the reply records the round trip. The static lock
 * serializes the connect, disconnect and message callbacks.
 */
package jp.co.melvinor.android.mhxr;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;

import java.util.Timer;
import java.util.TimerTask;

class MTFPSocket {
	/**
	 * Static, so the lock is shared by every instance.
	 */
	static Object lock = new Object();
	private volatile boolean connected = false;
	private Socket client;
	private Timer heartbeatTimer;
	/**
	 * Set when a heartbeat is sent and cleared by the reply, so at most one heartbeat is
	 * outstanding.
	 */
	private volatile boolean awaitingPong = false;
	private volatile long pingSentTime = 0;
	private volatile long roundTripTime = 0;

	public MTFPSocket() {
	}

	/**
	 * Turns a payload into bytes: a byte[] is passed as is, a String is parsed as a JSON array of
	 * integers, and anything else is dropped. Parse errors are swallowed.
	 */
	class MessageListener implements Emitter.Listener {
		private byte eventId;
		final MTFPSocket socket;

		public MessageListener(MTFPSocket socket, byte eventId) {
			this.socket = socket;
			this.eventId = eventId;
		}

		@Override
		public void call(Object... args) {
			try {
				synchronized (lock) {
					if (args[0] instanceof byte[]) {
						byte[] bytes = (byte[]) args[0];
						this.socket.onReceive(eventId, bytes, bytes.length);
					} else if (args[0] instanceof String) {
						JSONArray jsonArray = new JSONArray((String) args[0]);
						byte[] bytes = new byte[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							// The cast keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
							bytes[i] = (byte) jsonArray.getInt(i);
						}
						this.socket.onReceive(eventId, bytes, bytes.length);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	final native void onConnect(boolean connected);

	final native void onDisconnect(boolean result);

	final native void onReceive(int eventId, byte[] data, int length);

	/**
	 * Requires heartbeatTimer to be set, which the connect handler does just before this call; the
	 * first tick runs immediately.
	 */
	final void startHeartbeat(final long interval) {
		awaitingPong = false;
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (connected && (!awaitingPong)) {
					awaitingPong = true;
					pingSentTime = System.currentTimeMillis();
					client.emit("heartbeat", pingSentTime);
				}
			}
		}, 0, interval);
	}

	public boolean connect(String uri) {
		try {
			IO.Options opts = new IO.Options();
			// Reconnection is off, so after a drop the socket stays down until connect is called
			// again.
			opts.forceNew = true;
			opts.reconnection = false;
			client = IO.socket(uri, opts);
			client.on("connect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					synchronized (lock) {
						try {
							connected = true;
							onConnect(true);
							// Cancelling the old timer keeps a second connect event from leaving
							// two heartbeat tasks running.
							if (heartbeatTimer != null) {
								heartbeatTimer.cancel();
							}
							heartbeatTimer = new Timer();
							startHeartbeat(3000);
						} catch (Exception e) {
						}
					}
				}
			}).on("disconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					synchronized (lock) {
						try {
							// onDisconnect fires only on a change from connected; disconnect()
							// clears the flag first, so a local disconnect does not report it.
							if (connected) {
								connected = false;
								onDisconnect(true);
							}
							// off() removes every listener, including those added by
							// registerEvent.
							client.off();
							heartbeatTimer.cancel();
						} catch (Exception e) {
						}
					}
				}
			}).on("heartbeat", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					roundTripTime = System.currentTimeMillis() - pingSentTime;
					awaitingPong = false;
				}
			});
			// Reports only that connect() returned an object; the connected state is set later by the
			// "connect" event.
			return client.connect() != null;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isConnecting() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		client.disconnect();
	}

	public boolean emit(String event, byte[] data) {
		try {
			if (connected) {
				client.emit(event, data);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public long getRoundTripTime() {
		return roundTripTime;
	}

	/**
	 * client is created in connect, so this must be called after connect.
	 */
	public void registerEvent(String name, byte eventId) {
		client.on(name, new MessageListener(this, eventId));
	}
}
