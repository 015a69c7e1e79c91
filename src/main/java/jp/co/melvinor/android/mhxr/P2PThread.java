/*
 * Serves one connected peer slot. The constructor takes the slot's socket and opens its streams,
 * and run reads chunks of up to 1024 bytes into the slot's byte stream and notifies the engine
 * after each one. write sends bytes from the caller's thread, and shutdown closes the socket and
 * frees the slot. When a read fails, run picks a disconnect event from the session and adapter
 * state, clears all connection work and drops its own slot reference. The owner's lock guards the
 * peer buffers, sessionState and the mP2PThread reference that run and appendReceivedData change.
 */
package jp.co.melvinor.android.mhxr;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads one peer's socket into its slot buffer and reports each chunk as event 7 with the slot and
 * byte count.
 */
class P2PThread extends Thread {
    final MTFPBluetooth bluetooth;
    private BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Index into the owner's peer arrays, used for the socket, the receive buffer and every event
     * this thread reports.
     */
    private final int peerIndex;

    public P2PThread(final MTFPBluetooth bluetooth, final int peerIndex) {
      super();
      this.bluetooth = bluetooth;
      this.peerIndex = peerIndex;
      // The socket is read from the owner once, so a later change to that slot does not reach this
      // thread.
      this.socket = bluetooth.getPeerSocket(peerIndex);
      InputStream tmpIn = null;
      OutputStream tmpOut = null;
      try {
        // If either stream cannot be obtained, both fields stay null.
        tmpIn = this.socket.getInputStream();
        tmpOut = this.socket.getOutputStream();
      } catch (IOException ex) {
        MtDebug.error("MTFPBluetooth", "temp sockets not created" + ex.getMessage());
      }
      // Building a thread clears the owner's p2pReady, and it does so before start can be called.
      bluetooth.p2pReady = false;
      this.inputStream = tmpIn;
      this.outputStream = tmpOut;
    }

    private void appendReceivedData(final int n, final byte[] b, final int len) {
      // The append and the notification share the lock used by JAVA_Recieve, so a drain cannot run
      // between them.
      synchronized (this.bluetooth.lock) {
        this.bluetooth.mPeer[n].mByteStream.write(b, 0, len);
        // 受信を通知
        final MTFPEvent mtfpEvent = new MTFPEvent("MTFPBluetoothEvent", 3);
        mtfpEvent.setParameter(0, mtfpEvent.new IntegerParameter(MTFPBluetooth.BT_EVENT_RECEIVEDATA));
        mtfpEvent.setParameter(1, mtfpEvent.new IntegerParameter(this.peerIndex));
        mtfpEvent.setParameter(2, mtfpEvent.new IntegerParameter(len));
        MTFPJNI.notifyEvent(mtfpEvent);
      }
    }

    @Override
    public void run() {
      // One buffer is reused, and each chunk is handed to appendReceivedData before the next read
      // overwrites it.
      final byte[] b = new byte[1024];
      int read;

      try {
        // 接続中は受信を続ける
        while (true) {
          // While bAcceptDataSignal is false nothing is read, and incoming bytes wait in the
          // socket.
          if (this.bluetooth.bAcceptDataSignal) {
            // read blocks until data arrives or the socket fails. A return of 0 or -1 appends
            // nothing and the loop goes on.
            read = this.inputStream.read(b);
            if (read > 0) {
              appendReceivedData(this.peerIndex, b, read);
            }
          }
        }
      } catch (IOException ex) {
        // Every read failure ends the thread, including a socket closed by shutdown or close.
        MtDebug.error("MTFPBluetooth", "P2P exception");
        synchronized (this.bluetooth.lock) {
          // Only a failure while CONNECTED reports 6 or 10 and resets sessionState; later failures
          // report 8. clearConnectWork frees all slots, not only this one.
          if (this.bluetooth.sessionState == MTFPBluetooth.STATE_CONNECTED) {
            // The adapter state separates a disconnect caused by Bluetooth being switched off from
            // any other disconnect.
            if (!this.bluetooth.mBluetoothAdapter.isEnabled()) {
              // BluetoothがOFFになったことによる切断
              this.bluetooth.sessionState = MTFPBluetooth.STATE_NONE;
              this.bluetooth.notifyStatePair(MTFPBluetooth.BT_EVENT_DISCONNECT_BT_OFF, this.peerIndex);
            } else {
              // 切断
              this.bluetooth.sessionState = MTFPBluetooth.STATE_NONE;
              this.bluetooth.notifyStatePair(MTFPBluetooth.BT_EVENT_DISCONNECT, this.peerIndex);
            }
          } else {
            this.bluetooth.notifyStatePair(MTFPBluetooth.BT_EVENT_SESSION_LOCKED_DISCONNECT, this.peerIndex);
          }
          this.bluetooth.clearConnectWork();
        }
        MtDebug.error("MTFPBluetooth", "P2P end");
        // This is a second lock section, so another thread can take the lock between the cleanup
        // above and the clearing of this slot's reference.
        synchronized (this.bluetooth.lock) {
          // Clearing the thread reference lets execute_P2PThread start a new thread for this slot.
          this.bluetooth.mPeer[this.peerIndex].mP2PThread = null;
          this.socket = null;
        }
      }
    }

    public void shutdown() {
      MtDebug.error("MTFPBluetooth", "shutdown");
      try {
        // The socket is set to null, so a later write does nothing and a second shutdown skips the
        // close.
        if (this.socket != null) {
          this.socket.close();
          this.socket = null;
        }
      } catch (IOException ex) {}
      // This frees the slot right away, without waiting for run to see the read fail.
      this.bluetooth.clearConnectWork(this.peerIndex);
      this.bluetooth.mPeer[this.peerIndex].mP2PThread = null;
    }

    public void write(final byte[] b) {
      try {
        if (this.socket != null) {
          // A failed write is only logged, and the caller is never told it failed.
          this.outputStream.write(b);
        }
      } catch (IOException ex) {
        MtDebug.error("MTFPBluetooth", "Exception during write" + ex.getMessage());
      }
    }
  }
