/*
 * Holds the state of one peer session slot: the device and socket, its use and connecting flags,
 * its streams, its data thread and a byte buffer that gathers received data.
 */
package jp.co.melvinor.android.mhxr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectClass {
    final MTFPBluetooth bluetooth;
    InputStream mInStream;
    OutputStream mOutStream;
    ByteArrayOutputStream mByteStream;
    P2PThread mP2PThread;
    /**
     * Index of this slot in the owner's mPeer array, set right after construction.
     */
    int mNum;
    /**
     * Set when allocatePeer claims the slot and cleared by clearConnectWork, so a slot counts as
     * used even before its connection finishes.
     */
    boolean mIsUse;
    boolean mIsConnecting;
    BluetoothDevice mDevice;
    BluetoothSocket mSocket;

    ConnectClass(final MTFPBluetooth bluetooth) {
      super();
      this.bluetooth = bluetooth;
      this.mNum = 0;
      this.mIsUse = false;
      this.mIsConnecting = false;
      this.mDevice = null;
      this.mSocket = null;
      this.mInStream = null;
      this.mOutStream = null;
      // 受信バッファ
      this.mByteStream = new ByteArrayOutputStream();
    }
  }
