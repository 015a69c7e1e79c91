/*
 * Runs the server side: one thread loops on accept and decides from bAcceptLock, maxPeer and the
 * slot allocation whether to keep each peer. A kept peer's socket goes to a P2PThread; a refused
 * one is closed and its slot freed. Kept peers and accept errors are reported through
 * notifyStatePair, refused peers are not. shutdown, called from another thread, sets a flag and
 * closes the server socket to end the loop, after which the thread clears mListenThread.
 */
package jp.co.melvinor.android.mhxr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Accepts peers until shutdown closes the server socket. Each accepted peer gets a slot and its
 * own P2PThread, and event 4 reports the slot, or -1 on failure.
 */
class ListenThread extends Thread {
    final MTFPBluetooth bluetooth;
    /**
     * accept is only ever called on it from run; shutdown closes it from another thread.
     */
    private BluetoothServerSocket serverSocket;
    /**
     * volatile so the write made in shutdown on another thread is seen by the loop once accept
     * returns or throws.
     */
    private volatile boolean shutdownRequested;
    /**
     * Used only as the loop counter of the slot dumps below; it holds no peer after them.
     */
    int peerIndex;

    public ListenThread(final MTFPBluetooth bluetooth, final BluetoothServerSocket serverSocket) {
      super();
      this.bluetooth = bluetooth;
      this.shutdownRequested = false;
      this.serverSocket = serverSocket;
      // Each new listen reopens the session to incoming peers.
      bluetooth.bAcceptLock = false;
    }

    @Override
    public void run() {
      this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "ListenThread run()");
      BluetoothSocket accept = null;
      // Holds the last kept slot, or -1, between passes, and is what the notification sends.
      int acceptNum = 0;
      while (true) {
        try {
          // This blocks; an accept error without shutdown sends event 4 with -1 and waits again.
          accept = this.serverSocket.accept();
        } catch (IOException ex) {
          this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "accept error");
          acceptNum = -1;
          accept = null;
        }

        // Checked before anything uses the new socket, so a peer accepted during shutdown gets no
        // slot and is closed after the loop.
        if (this.shutdownRequested) {
          break;
        }
        if (accept != null) {
          this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "Accept Complete : " + accept.getRemoteDevice());
          // The slot is claimed before the check, so the count includes the new peer. With maxPeer
          // 2, the first peer makes the count 1 and is kept; the second makes it 2 and is refused.
          acceptNum = this.bluetooth.allocatePeer(accept.getRemoteDevice());
          final int countConnectedPeers = this.bluetooth.countConnectedPeers();
          // bAcceptLock refuses every peer whatever the count, and a negative acceptNum means no
          // slot was claimed.
          if (this.bluetooth.bAcceptLock || this.bluetooth.maxPeer <= countConnectedPeers
                                                        || acceptNum < 0) {
            // This holds the same lock as shutdown, so the dump and the close of the refused
            // socket do not interleave with a shutdown in progress.
            synchronized (this) {
              this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "accept fail : " + acceptNum);
              // Logs every slot so a refusal can be matched with the table's state; it changes
              // nothing.
              for (peerIndex = 0; peerIndex < MTFPBluetooth.SESSION_MAX; ++peerIndex) {
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "]");
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mNum " + this.bluetooth.mPeer[peerIndex].mNum);
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mIsUse " + this.bluetooth.mPeer[peerIndex].mIsUse);
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mIsConnecting "
                                     + this.bluetooth.mPeer[peerIndex].mIsConnecting);
                final BluetoothDevice device = this.bluetooth.mPeer[peerIndex].mDevice;
                if (device == null) {
                  this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mDevice none");
                } else {
                  this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mDevice " + device.getAddress());
                }
              }

              try {
                // The refused socket is closed before its slot is freed, so the remote side sees
                // the link drop.
                accept.close();
              } catch (IOException ex) {}
            }
            // The slot is freed only if one was claimed.
            if (acceptNum >= 0) {
              this.bluetooth.clearConnectWork(acceptNum);
            }
            // 受け付けなかった接続は通知しない
            continue;
          } else {
            // The socket must be in the slot before execute_P2PThread, because P2PThread reads it
            // in its constructor.
            this.bluetooth.setPeerSocket(acceptNum, accept);
            this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "new peer work : " + acceptNum);
            for (peerIndex = 0; peerIndex < MTFPBluetooth.SESSION_MAX; ++peerIndex) {
              this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "]");
              this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mNum " + this.bluetooth.mPeer[peerIndex].mNum);
              this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mIsUse " + this.bluetooth.mPeer[peerIndex].mIsUse);
              this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mIsConnecting "
                                   + this.bluetooth.mPeer[peerIndex].mIsConnecting);
              final BluetoothDevice device = this.bluetooth.mPeer[peerIndex].mDevice;
              if (device == null) {
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mDevice none");
              } else {
                this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "peer[" + peerIndex + "].mDevice " + device.getAddress());
              }
            }
            // Started last, after the slot has its socket; the notification follows only once the
            // thread is running.
            this.bluetooth.execute_P2PThread(acceptNum);
          }
        }
        // 接続受付を通知
        this.bluetooth.notifyStatePair(MTFPBluetooth.BT_EVENT_LISTEN_BEGIN, acceptNum);
      }

      if (accept != null) {
        // Only a socket accepted in the same pass that saw the shutdown can still be set here; it
        // never got a slot, so closing it touches no running peer.
        try {
          accept.close();
        } catch (IOException ex) {}
      }
      this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "Listen thread end");
      // Cleared so listen can start a new thread.
      this.bluetooth.mListenThread = null;
    }

    /**
     * Closing the server socket makes the blocked accept throw, so the loop sees the shutdown
     * flag.
     */
    public synchronized void shutdown() {
      // The flag is set before the close, so when accept throws the loop already sees it and
      // breaks instead of reporting -1.
      this.shutdownRequested = true;
      this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "Listen thread shutdown");
      if (this.serverSocket != null) {
        try {
          this.serverSocket.close();
        } catch (IOException ex) {}
      }
    }
  }
