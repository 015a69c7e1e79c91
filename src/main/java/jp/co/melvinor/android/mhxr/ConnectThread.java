/*
 * Runs one outgoing Bluetooth connection for a slot whose socket was stored before the thread
 * started. It blocks in connect on its own thread and starts the slot's P2PThread on success; on
 * failure it closes the socket and clears the slot. Either way it then clears mConnectThread and
 * sends CONNECT_FINISH with the slot, or -1.
 */
package jp.co.melvinor.android.mhxr;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/* ----------------------------------------------------
    コネクトスレッド（クライアント）
    ---------------------------------------------------- */
class ConnectThread extends Thread {
    final MTFPBluetooth bluetooth;
    BluetoothSocket socket;
    int peerIndex;
    int attemptCount;

    /**
     * Discovery is cancelled before the connect attempt, since an ongoing discovery slows RFCOMM
     * connections.
     */
    public ConnectThread(final MTFPBluetooth bluetooth, final int peerIndex) {
      super();
      this.bluetooth = bluetooth;
      this.attemptCount = 0;
      this.socket = null;
      this.peerIndex = peerIndex;
      // クライアントとして接続するのでデバイス検索をキャンセル
      bluetooth.mBluetoothAdapter.cancelDiscovery();
    }

    @Override
    public void run() {
      MtDebug.trace("MTFPBluetooth", "ConnectThread run()");
      // connect stored this socket in the slot before starting the thread.
      this.socket = this.bluetooth.getPeerSocket(this.peerIndex);
      try {
        // Blocks until the link is up or fails; only IOException is caught here.
        this.socket.connect();
        // The P2PThread starts only after connect returns, so it works on a connected socket.
        this.bluetooth.execute_P2PThread(this.peerIndex);
      } catch (IOException ex) {
        MtDebug.trace("MTFPBluetooth", "ConnectThread Exception");
        MtDebug.trace("MTFPBluetooth", ex.getMessage());

        try {
          // The failed socket is closed before its slot is cleared, so nothing is left holding it.
          this.socket.close();
        } catch (IOException ex2) {
          MtDebug.trace("MTFPBluetooth", "ConnectThread close exception");
        }
        MtDebug.trace("MTFPBluetooth", "ConnectThread finalize");
        // 接続に失敗したのでワークをクリアする
        this.bluetooth.clearConnectWork(this.peerIndex);
        // A value of -1 tells native code the attempt failed.
        this.peerIndex = -1;
      }

      // This is cleared before the notification, so connect can start a new attempt while handling
      // CONNECT_FINISH.
      this.bluetooth.mConnectThread = null;
      // 接続終了を通知
      this.bluetooth.notifyStatePair(MTFPBluetooth.BT_EVENT_CONNECT_FINISH, this.peerIndex);
    }
  }
