/*
 * Manages Bluetooth RFCOMM sessions for native code reached through MTFPJNI, using the default
 * adapter, two device lists and a fixed table of SESSION_MAX peer slots. Discovery fills the
 * bonded list and reports at once, and getDeviceInfo writes both lists into a native-ordered
 * ByteBuffer. connect claims a slot, creates an insecure socket and passes the slot number to a
 * ConnectThread, while listen opens a server socket for a ListenThread. Each slot's P2PThread
 * sends data, and JAVA_Recieve drains the slot's mByteStream under lock. connect and listen both
 * use the UUID stored by setLocalSessionId, and events go out as MTFPEvent objects whose first
 * parameter is an event code.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

// Bluetooth管理クラス
class MTFPBluetooth {

  /* ログのタグ */
  private static final String LOG_TAG = "MTFPBluetooth";

  /* ログレベル */
  static final int LOG_LEVEL_TRACE   = 0;
  static final int LOG_LEVEL_INFO    = 1;
  static final int LOG_LEVEL_WARNING = 2;
  static final int LOG_LEVEL_ERROR   = 3;
  static final int LOG_LEVEL_NONE    = 4;

  /* ロール */
  private final static int ROLE_SERVER  = (1 << 0);
  private final static int ROLE_CLIENT  = (1 << 1);

  /* セッション情報 */
  public static final int STATE_NONE       = 0x00000000;
  public static final int STATE_LISTEN     = 0x00000001;
  public static final int STATE_CONNECTING = 0x00000002;
  public static final int STATE_CONNECTED  = 0x00000003;

  /* 接続数 */
  static final int SESSION_MIN = 0;
  /**
   * Sizes mPeer and bounds every slot loop, so valid session numbers are 0 to 3.
   */
  static final int SESSION_MAX = 4;

  /* ネイティブへ通知するイベント番号 */
  static final int BT_EVENT_RESERVED0 = 0;
  static final int BT_EVENT_RESERVED1 = 1;
  static final int BT_EVENT_RESERVED2 = 2;
  /**
   * These numbers reach native code as the first event parameter.
   */
  static final int BT_EVENT_DISCOVER_FINISH = 3;
  static final int BT_EVENT_LISTEN_BEGIN = 4;
  static final int BT_EVENT_CONNECT_FINISH = 5;
  static final int BT_EVENT_DISCONNECT = 6;
  static final int BT_EVENT_RECEIVEDATA = 7;
  static final int BT_EVENT_SESSION_LOCKED_DISCONNECT = 8;
  static final int BT_EVENT_RESERVED9 = 9;
  static final int BT_EVENT_DISCONNECT_BT_OFF = 10;
  static final int BT_EVENT_RADIO_OFF = 11;

  /**
   * While true, debugLog forwards messages, and levels NONE or unknown are dropped.
   */
  private boolean debugLogEnable = true;
  /**
   * Set to STATE_CONNECTED by execute_P2PThread when a slot's data thread starts.
   */
  int sessionState;

  private int role;

  // ブロードキャストレシーバー
  private final BroadcastReceiver receiver = new MTFPBluetoothReceiver(this);

  /* システム状態 */
  Activity mActivity = null;
  boolean mDiscovering; // 検索中かどうか
  private boolean mShutdown;

  /* アクセス管理 */
  boolean bAcceptLock;

  /* 機器関連 */
  BluetoothAdapter mBluetoothAdapter;
  ArrayList<BluetoothDevice> mDevices; // 既にペアリング済みの機器
  ArrayList<BluetoothDevice> mSearchDevices; // 見つかった機器
  /**
   * Built once in the constructor, and session numbers passed in from native code index straight
   * into this array.
   */
  ConnectClass mPeer[];

  /**
   * Registers the broadcast receiver on the activity, and CleanUp unregisters it, so the two calls
   * pair up. Every slot is built here, with mNum equal to its index.
   */
  public MTFPBluetooth(Activity activity)
  {
    int i;

    debugLog(LOG_LEVEL_INFO, "MTFPBluetooth");

    mActivity = activity;

    // フラグ系の初期化
    mDiscovering = false;
    mShutdown = false;

    bAcceptLock = false;
    // Receiving is allowed by default until setSignal changes it.
    bAcceptDataSignal = true;

    // ください、これ、たのみます BluetoothAdapter っていうのを
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // 機器管理系の初期化
    mDevices = new ArrayList<BluetoothDevice>();
    mSearchDevices = new ArrayList<BluetoothDevice>();

    // ブロードキャストに登録する情報を設定し、activityに登録。
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // BLUETOOTHの状態が変わったとき
    filter.addAction(BluetoothDevice.ACTION_FOUND); // 周囲のデバイスが見つかったとき
    filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED); // 周囲のデバイスの名前が変わった時
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 周囲のデバイスの発見が終わった時
    mActivity.registerReceiver(receiver, filter);

    mPeer = new ConnectClass[SESSION_MAX];

    for (i = 0;i < SESSION_MAX;i++) {
      mPeer[i] = new ConnectClass(this);
      mPeer[i].mNum = i;
    }
  }

  /* ----------------------------------------------------
    P2P系
    ---------------------------------------------------- */
  private final int READ_BUFFER_SIZE = 1024;
  private final int BUFFER_CAPACITY = (READ_BUFFER_SIZE * 4);
  private ByteArrayOutputStream mReadBuffer = new ByteArrayOutputStream();

  volatile boolean p2pReady = false;
  /**
   * Monitor shared by JAVA_Recieve, when it drains a slot buffer, and by close, when it reads a
   * slot's thread.
   */
  final Object lock = new Object();

  /**
   * Releases every slot but leaves each slot's P2PThread and streams untouched.
   */
  public synchronized void clearConnectWork()
  {
    int i;

    for(i = 0;i < SESSION_MAX;i++){
      mPeer[i].mIsUse = false;
      mPeer[i].mIsConnecting = false;
      mPeer[i].mSocket = null;
      mPeer[i].mDevice = null;
    }
  }

  /**
   * First-fit scan that claims the lowest free slot and returns its index, or -1 when all four are
   * used. For example, with slots 0 and 1 in use it returns 2. Being synchronized, two callers
   * cannot claim the same slot.
   */
  synchronized int allocatePeer(BluetoothDevice device)
  {
    int i;

    for (i=0; i < SESSION_MAX; i++) {
      if (!mPeer[i].mIsUse) {
        break;
      }
    }

    if (i >= SESSION_MAX) {
      return -1;
    }

    mPeer[i].mIsUse = true;
    mPeer[i].mDevice = device;

    return i;
  }

  private synchronized int allocatePeerWithSocket(BluetoothDevice device, BluetoothSocket socket)
  {
    int i;
    for (i = 0; i < SESSION_MAX; i++) {
      if (!mPeer[i].mIsUse) {
        break;
      }
    }
    if (i >= SESSION_MAX) {
      return -1;
    }

    mPeer[i].mIsUse = true;
    mPeer[i].mDevice = device;

    return i;
  }

  /**
   * Releases one slot, and num must be 0 to 3.
   */
  public synchronized void clearConnectWork(int num)
  {
    mPeer[num].mIsUse = false;
    mPeer[num].mIsConnecting = false;
    mPeer[num].mSocket = null;
    mPeer[num].mDevice = null;
  }

  synchronized void setPeerSocket(int num, BluetoothSocket socket)
  {
    mPeer[num].mSocket = socket;
  }

  final synchronized BluetoothSocket getPeerSocket(int num)
  {
    return mPeer[num].mSocket;
  }

  /**
   * Starts at most one data thread per slot, so a second call while the thread field is set does
   * nothing.
   */
  public void execute_P2PThread(int num)
  {
    if (mPeer[num].mP2PThread == null) {
      mPeer[num].mP2PThread = new P2PThread(this, num);
      mPeer[num].mP2PThread.start();
      sessionState = STATE_CONNECTED;
    }
  }

  /**
   * Returns null for a free slot, otherwise the address of the device stored when the slot was
   * claimed.
   */
  public synchronized String getConnectAddress(int num)
  {
    if (mPeer[num].mIsUse)
      return mPeer[num].mDevice.getAddress();
    else
      return null;
  }

  /**
   * Counts claimed slots, which includes sessions still connecting because allocatePeer marks a
   * slot used before any socket connects.
   */
  final synchronized int countConnectedPeers()
  {
    int i, ret;

    ret = 0;

    for(i = 0;i < SESSION_MAX;i++){
      if (mPeer[i].mIsUse) {
        ret++;
      }
    }
    return ret;
  }

  /**
   * Sends a one-parameter event carrying only the code.
   */
  void notifyState(int code) {
    MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent",1);

    event.setParameter(0,event.new IntegerParameter(code));
    MTFPJNI.notifyEvent(event);
  }

  /**
   * Sends a two-parameter event: the code first, then param.
   */
  void notifyStatePair(final int code, final int param) {
    final MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent",2);

    event.setParameter(0,event.new IntegerParameter(code));
    event.setParameter(1, event.new IntegerParameter(param));
    MTFPJNI.notifyEvent(event);
  }

  /* ----------------------------------------------------
    デバイス関係
    ---------------------------------------------------- */

  // ペアリング済みの機器を調べて検索終了を通知する
  public void discoverBluetoothDevice()
  {
    debugLog(LOG_LEVEL_INFO,"discoverBluetoothDevice() ");
    // No radio inquiry is started here, and the flag is not cleared in this method.
    mDiscovering = true;

    // 検索結果をクリア
    mDevices.clear();
    mSearchDevices.clear();

    // 登録デバイスを調べる
    loadBondedDevices();

    // Reported right after the bonded list loads, while mSearchDevices has just been emptied.
    notifyState(BT_EVENT_DISCOVER_FINISH);
  }

  private void loadBondedDevices()
  {
    // ペアリングされている端末のデータを取得する
    Set<BluetoothDevice> c = mBluetoothAdapter.getBondedDevices();
    if (c.size() > 0) {

      Iterator<BluetoothDevice> it = c.iterator();
      while (it.hasNext()) {
        BluetoothDevice d = it.next();
        mDevices.add(d);
      }
    }
  }

  /**
   * Linear scan using BluetoothDevice.equals, returning false for an empty list.
   */
  boolean containsDevice(BluetoothDevice device, ArrayList<BluetoothDevice> devices) {
    boolean bRet = false;
    BluetoothDevice compareDevice;
    for (int i = 0; i < devices.size(); i++) {
      compareDevice = devices.get(i);
      if (device.equals(compareDevice)) {
        bRet = true;
        break;
      }
    }
    return bRet;
  }

  // 受信許可
  boolean bAcceptDataSignal;

  synchronized public void setSignal(boolean sig) {
    bAcceptDataSignal = sig;
  }

  public String getBluetoothLocalAddress()
  {
    if (mBluetoothAdapter == null) {
      debugLog(LOG_LEVEL_INFO,"getBluetoothLocalAddress() null");
      return null;
    } else {
      debugLog(LOG_LEVEL_INFO,"getBluetoothLocalAddress() " + mBluetoothAdapter.getAddress());
      return mBluetoothAdapter.getAddress();
    }
  }

  /**
   * Static, so all instances share one UUID.
   */
  private static UUID sessionUuid;
  private static final String SERVICE_NAME = "BluetoothMTFP";

  int maxPeer;

  /* ----------------------------------------------------
    インタフェース
    ---------------------------------------------------- */

  public boolean init()
  {
    // Returns false when the device has no Bluetooth adapter, and start needs a non-null adapter,
    // so this check comes first.
    if(mBluetoothAdapter != null) {
      debugLog(LOG_LEVEL_INFO,"BluetoothAdapter true");
      return true;
    } else {
      // 端末がBluetoothに対応していない
      return false;
    }
  }

  // Bluetoothの確認処理
  public boolean start()
  {
    // When Bluetooth is off it launches the system enable request and returns false, and the
    // user's answer arrives through the activity result with REQUEST_ENABLE_BT.
    if(!mBluetoothAdapter.isEnabled()) {
      // 有効化のダイアログを表示する
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      mActivity.startActivityForResult(enableBtIntent, MTFPJNI.REQUEST_ENABLE_BT);
      return false;
    } else {
      return true;
    }
  }

  // 他の機器から見つけられるようにする
  public void ensureBluetoothDiscoverable(int count) {
    maxPeer = count;

    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
    // A duration of 0 asks Android to keep the device discoverable with no timeout.
    enableBtIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
    mActivity.startActivityForResult(enableBtIntent, MTFPJNI.REQUEST_ENABLE_DISCOVERABLE);
  }

  public void setLocalSessionId(String uuid)
  {
    // UUID.fromString throws IllegalArgumentException for a malformed string, leaving the previous
    // UUID in place.
    sessionUuid = UUID.fromString(uuid);
    debugLog(LOG_LEVEL_INFO,"UUID : " + sessionUuid.toString());
  }


  // デバイス総数を取得
  public int getDeviceNum()
  {
    // Bonded plus found devices, which is the number of records getDeviceInfo writes.
    int num = 0;

    if (mDevices != null)
      num = mDevices.size();
    if (mSearchDevices != null)
      num += mSearchDevices.size();

    return num;
  }

  // 機器情報をバッファに書き込む
  public int getDevice(ByteBuffer buffer, ArrayList<BluetoothDevice> devices)
  {
    // Each record is an int address length, the address bytes, an int name length and the name's
    // UTF-8 bytes cut to 48, with the address repeated when the name is null. For example, a
    // 17-character address and a 60-byte name give 4+17+4+48 = 73 bytes. The address length uses a
    // character count, which equals its byte count for ASCII addresses.
    for (int j = 0; j < devices.size(); j++) {
      BluetoothDevice device = devices.get(j);
      try {
        String address = device.getAddress();
        String name = device.getName();

        buffer.putInt(address.length());
        buffer.put(address.getBytes("UTF-8"));
        if (name != null) {
          byte[] bytes = name.getBytes("UTF-8");
          int len = bytes.length;
          if(len > 48) len = 48;
          buffer.putInt(len);
          buffer.put(bytes, 0, len);
        } else {
          buffer.putInt(address.length());
          buffer.put(address.getBytes("UTF-8"));
        }
      } catch (Exception e) {}
    }

    return 0;
  }

  // 機器情報を取得する
  public synchronized int getDeviceInfo(final Object buffer)
  {
    // Native byte order lets the native side read the length ints directly.
    ByteBuffer byteBuffer = (ByteBuffer)buffer;
    byteBuffer.order(ByteOrder.nativeOrder());
    // Bonded devices are written first, then found devices, matching the count from getDeviceNum.
    getDevice(byteBuffer, mDevices);
    getDevice(byteBuffer, mSearchDevices);
    return 0;
  }

  // 接続管理
  ListenThread mListenThread = null;
  ConnectThread mConnectThread = null;

  // SPP接続処理
  public int connect(String address)
  {
    // Looks up the address among found devices first, then bonded ones. Returns -1 when it is not
    // found, when no slot is free, when socket creation fails or when a ConnectThread already
    // exists, and 1 once the thread starts, before any connection result.
    MtDebug.trace(LOG_TAG, "connect()" + address);

    BluetoothDevice btd = null;
    boolean bFind = false;

    // mSearchDevicesを探す
    for(int i = 0; i< mSearchDevices.size(); i++){
      btd = mSearchDevices.get(i);
      MtDebug.trace(LOG_TAG, "mSearchDevices Address" + mSearchDevices.size() + "/" + btd.getAddress());
      if(btd.getAddress().equals(address)){
        bFind = true;
        break;
      }
    }

    // mDevicesを探す
    if(bFind == false){
      for(int i = 0; i< mDevices.size(); i++){
        btd = mDevices.get(i);
        MtDebug.trace(LOG_TAG, "mDevices Address" + mDevices.size() + "/" + btd.getAddress());
        if(btd.getAddress().equals(address)){
          bFind = true;
          break;
        }
      }
    }

    // btd can be non-null with bFind false, holding the last device checked that did not match.
    if(btd == null || !bFind)
      return -1;

    // 接続処理だけ別スレッドで行う
    if (mConnectThread == null) {
      // The slot is claimed before the socket is made, so a failed socket creation releases it
      // again.
      int num = allocatePeer(btd);
      if (num < 0) {
        return -1;
      }

      BluetoothSocket socket;
      try {
        socket = btd.createInsecureRfcommSocketToServiceRecord(sessionUuid);
      } catch (IOException ex) {
        clearConnectWork(num);
        return -1;
      }
      setPeerSocket(num, socket);

      mConnectThread = new ConnectThread(this, num);
      mConnectThread.start();
      return 1;
    }
    return -1;
  }

  // リッスン
  public int listen()
  {
    // The server socket is opened before the thread check, so an existing listener makes it close
    // the new one and return -1.
    BluetoothServerSocket tmp = null;
    try {
      tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, sessionUuid);
    } catch (IOException e) {
      debugLog(LOG_LEVEL_INFO,"listenUsingInsecureRfcommWithServiceRecord fail");
      return -1;
    }

    if (mListenThread == null) {
      mListenThread = new ListenThread(this, tmp);
      mListenThread.start();
    } else {
      try {
        tmp.close();
      } catch (IOException e) {}
      return -1;
    }
    return 1;
  }

  // リッスンスレッド停止
  public void listen_close()
  {
    if (mListenThread != null) {
      mListenThread.shutdown();
    }
  }

  // 終了処理
  public void CleanUp() {
    // Stops the listener and unregisters the receiver registered in the constructor, and the slot
    // table is dropped.
    mShutdown = true;
    listen_close();

    mPeer = null;

    mActivity.unregisterReceiver(receiver);
  }

  /* ----------------------------------------------------
    データ送受信
    ---------------------------------------------------- */

  // データを送る
  public int sendSessionData(int num, byte[] out)
  {
    // Returns -1 when the slot has no data thread. The write runs outside the monitor, so it does
    // not block slot bookkeeping.
    if (mPeer[num].mP2PThread == null) {
      return -1;
    }

    P2PThread p2p;

    synchronized (this) {
      p2p = mPeer[num].mP2PThread;
    }

    p2p.write(out);
    return 0;
  }

  public int JAVA_Recieve(int num, final Object array)
  {
    synchronized (lock) {
      ByteBuffer byteBuffer = (ByteBuffer)array;
      byteBuffer.order(ByteOrder.nativeOrder());

      // The copy, size and reset all happen under lock. If put throws BufferOverflowException the
      // reset is skipped, so the data stays buffered. For example, with 10 bytes buffered it
      // copies 10, returns 10 and leaves the buffer empty.
      byte[] byteArray = mPeer[num].mByteStream.toByteArray();
      byteBuffer.put(byteArray);

      int length = mPeer[num].mByteStream.size();

      mPeer[num].mByteStream.reset();

      return length;
    }
  }

  /**
   * Returns false when the slot has no data thread, otherwise asks that thread to shut down and
   * returns true without releasing the slot here.
   */
  public boolean close(int num)
  {
    boolean ret = true;
    MtDebug.error(LOG_TAG, "P2P close");

    // P2Pスレッドがなければ false を返す
    if (mPeer[num].mP2PThread == null) {
      ret = false;
    } else {
      P2PThread p2p;

      synchronized (lock) {
        p2p = mPeer[num].mP2PThread;
      }

      if (p2p != null) {
        p2p.shutdown();
      }
    }
    return ret;
  }

  // セッション切断
  public void releaseSession()
  {
    // Stops the listener and closes only slot 0.
    mShutdown = true;
    listen_close();

    close(0);
  }

  // アクセス許可
  public void setSessionLock(boolean lock) {
    bAcceptLock = lock;
  }

  void debugLog(int level, String msg) {
    if (debugLogEnable) {
      switch (level) {
        case LOG_LEVEL_TRACE :
          MtDebug.trace(LOG_TAG, msg);
          break;
        case LOG_LEVEL_INFO :
          MtDebug.info(LOG_TAG, msg);
          break;
        case LOG_LEVEL_WARNING :
          MtDebug.warning(LOG_TAG, msg);
          break;
        case LOG_LEVEL_ERROR :
          MtDebug.error(LOG_TAG, msg);
          break;
        case LOG_LEVEL_NONE :
        default:
      }
    }
  }
}
