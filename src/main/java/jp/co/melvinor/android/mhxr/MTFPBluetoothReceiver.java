/*
 * Turns Bluetooth system broadcasts into changes on the shared MTFPBluetooth object. A completed
 * switch to off is reported as a radio-off event. Devices found or renamed while discovery runs
 * are collected into mSearchDevices, and the end of discovery clears the discovering flag before
 * reporting that it finished. All other handled actions are only logged. The receiver keeps no
 * state of its own and reads and writes only its owner's fields.
 */
package jp.co.melvinor.android.mhxr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The filter registered in MTFPBluetooth holds four actions, so the discovery-started, UUID and
 * scan-mode branches receive nothing through that registration.
 */
class MTFPBluetoothReceiver extends BroadcastReceiver { // ブロードキャストレシーバー
    /**
     * The owner whose flags and device lists every branch reads or changes; it is set once at
     * construction.
     */
    final MTFPBluetooth bluetooth;

    MTFPBluetoothReceiver(final MTFPBluetooth bluetooth) {
      super();
      this.bluetooth = bluetooth;
    }

    /**
     * Synchronized on this receiver, so two broadcasts delivered to it never check and add to the
     * lists at the same time.
     */
    @Override
    public synchronized void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver " + action);
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        final Bundle extras = intent.getExtras();
        // Bundle.getInt answers 0 for a missing extra, and 0 matches neither STATE_OFF nor
        // STATE_TURNING_OFF, so such a broadcast reports nothing.
        final int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
        final int prevState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
        // BluetoothがOFFになった
        if (state == BluetoothAdapter.STATE_OFF && prevState == BluetoothAdapter.STATE_TURNING_OFF) {
          // Only the finished step from turning-off to off is reported. A broadcast for turning
          // off, or one reaching off from any other state, passes silently.
          this.bluetooth.notifyState(MTFPBluetooth.BT_EVENT_RADIO_OFF);
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - ACTION_DISCOVERY_STARTED");
      } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // A device already in either list is skipped, so each device appears once across both
        // lists.
        if (this.bluetooth.mDiscovering) {
          // The device is read only while mDiscovering holds, so a found broadcast outside
          // discovery is dropped before any lookup.
          final BluetoothDevice bluetoothDevice = intent
            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - ACTION_FOUND " + bluetoothDevice.getName() + ":"
                               + bluetoothDevice.getAddress() + "\n");

          // 既にリストに追加済みなら追加しない
          if (!this.bluetooth.containsDevice(bluetoothDevice, this.bluetooth.mSearchDevices)
            && !this.bluetooth.containsDevice(bluetoothDevice, this.bluetooth.mDevices)) {
            this.bluetooth.mSearchDevices.add(bluetoothDevice);
          }
        }
      } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
        // A name change for a device not yet seen adds it just as a found broadcast would.
        if (this.bluetooth.mDiscovering) {
          // An already listed device is not replaced, so the list keeps the object from the
          // device's first broadcast.
          final BluetoothDevice device = intent
            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - ACTION_NAME_CHANGED " + device.getName()
                               + ":" + device.getAddress() + "\n");

          // 既にリストに追加済みなら追加しない
          if (!this.bluetooth.containsDevice(device, this.bluetooth.mSearchDevices)
            && !this.bluetooth.containsDevice(device, this.bluetooth.mDevices)) {
            this.bluetooth.mSearchDevices.add(device);
          }
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - ACTION_DISCOVERY_FINISHED ");
        // The flag is cleared before DISCOVER_FINISH (3) is sent, so later found broadcasts are
        // ignored.
        this.bluetooth.mDiscovering = false;
        this.bluetooth.notifyState(MTFPBluetooth.BT_EVENT_DISCOVER_FINISH);
      } else if ("android.bleutooth.device.action.UUID".equals(action)) {
        this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - ACTION_UUID");
      } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
        // A missing scan-mode extra yields Integer.MIN_VALUE, which no case matches, so it falls
        // to default and nothing is logged.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
          Integer.MIN_VALUE)) {
          // Default is listed first, but every branch ends in break, so the order of the cases has
          // no effect.
          default:
            break;
          // Both scan modes are only logged.
          case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - SCAN_MODE_CONNECTABLE ");
            break;
          case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            this.bluetooth.debugLog(MTFPBluetooth.LOG_LEVEL_INFO, "BroadcastReceiver - SCAN_MODE_CONNECTABLE_DISCOVERABLE ");
            break;
        }
      }
    }
  }
