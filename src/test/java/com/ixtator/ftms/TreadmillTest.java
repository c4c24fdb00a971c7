/*
 * Runs the Bluetooth treadmill path with Robolectric shadows: scanning, the picker dialog,
 * connecting, service discovery, setup of the fitness machine characteristics, and data forwarded
 * to the page as base64 in script calls. GATT operations go through one queue in the activity that
 * runs one operation at a time, moves on when the device answers or after 550 ms, and retries
 * refused writes. Tests idle the looper for set times to let that queue and the connect delays
 * run. pickAndConnect is the shared setup: it grants permissions, feeds scan results to the app's
 * scan callback, picks the treadmill and completes the connection on the shadow GATT. Other tests
 * cover disconnects, devices without the FTMS service, the scan time limit and errors reported to
 * the page.
 */
package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TreadmillTest extends AppTestBase {

  BluetoothAdapter adapter() {
    // Scanning and the picker need an enabled adapter, as scanErrorsReachThePage shows, so it is
    // switched on here.
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  static ScanResult advert(BluetoothDevice device, String name, int uuid16) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // An AD structure of length 3, type 0x03 (complete list of 16-bit service UUIDs), with the
    // UUID low byte first, so 0x1826 is written as 0x26, 0x18; then the name as type 0x09
    // (complete local name), its length counting the type byte.
    b.write(3); b.write(0x03); b.write(uuid16 & 0xff); b.write(uuid16 >> 8);
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    b.write(n.length + 1); b.write(0x09); b.write(n, 0, n.length);
    // ScanRecord parses the bytes as it would a real advertisement; RSSI is -50 and the timestamp
    // 0.
    return new ScanResult(device, ScanRecord.parseFromBytes(b.toByteArray()), -50, 0L);
  }

  static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // Every characteristic carries a client configuration descriptor so the app has one to write
    // when it enables notifications or indications.
    c.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
    return c;
  }

  static BluetoothGattService ftmsService() {
    // Treadmill data that notifies, a control point that is written and indicates, and two
    // readable limit characteristics.
    BluetoothGattService s = new BluetoothGattService(MainActivity.FTMS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    s.addCharacteristic(characteristic(MainActivity.TREADMILL_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    s.addCharacteristic(characteristic(MainActivity.CONTROL_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE));
    s.addCharacteristic(characteristic(MainActivity.FTMS_DATA_UUID_D, BluetoothGattCharacteristic.PROPERTY_READ));
    s.addCharacteristic(characteristic(MainActivity.FTMS_DATA_UUID_E, BluetoothGattCharacteristic.PROPERTY_READ));
    return s;
  }

  MainActivity.AndroidBleBridge ble() {
    return (MainActivity.AndroidBleBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBle");
  }

  /**
   * Set by pickAndConnect and used again when the app reconnects to the same device.
   */
  BluetoothDevice treadmill;
  BluetoothGattService ftms;

  /** Scans, picks the treadmill in the dialog and lets it connect; returns the link. */
  BluetoothGatt pickAndConnect(BluetoothGattService service) {
    grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = adapter();
    treadmill = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    shadowOf(treadmill).setName("Walker");
    ble().startScanAndConnect();
    idle(0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    // The other device is reported first, so the check below shows the treadmill placed ahead of
    // it.
    scan.onScanResult(1, advert(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), "Phone", 0x1234));
    scan.onScanResult(1, advert(treadmill, "Walker", 0x1826));
    idle(0);
    // The FTMS treadmill is listed first.
    assertEquals("\uD83C\uDFC3 Walker (AA:BB:CC:DD:EE:01)", dialog.getListView().getAdapter().getItem(0));
    shadowOf(dialog).clickOnItem(0);
    // Picking an entry stops the scan at once.
    assertFalse(activity.scanning);
    // The GATT link exists only after 260 ms of idling; discovery is prepared before the
    // connection is reported, then 320 ms let discovery and the first setup steps run.
    idle(260);
    BluetoothGatt gatt = activity.bluetoothGatt;
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).notifyConnection(treadmill.getAddress());
    idle(320);
    return gatt;
  }

  static byte[] cccd(BluetoothGattCharacteristic c) {
    // Reads what the app wrote to the characteristic's client configuration descriptor.
    return c.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID).getValue();
  }

  @Test public void pickingTheTreadmillConnectsSetsItUpAndForwardsItsData() {
    ftms = ftmsService();
    BluetoothGatt gatt = pickAndConnect(ftms);
    BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
    BluetoothGattCharacteristic data = ftms.getCharacteristic(MainActivity.TREADMILL_DATA_UUID);
    BluetoothGattCharacteristic control = ftms.getCharacteristic(MainActivity.CONTROL_POINT_UUID);
    BluetoothGattCharacteristic limitsD = ftms.getCharacteristic(MainActivity.FTMS_DATA_UUID_D);
    BluetoothGattCharacteristic limitsE = ftms.getCharacteristic(MainActivity.FTMS_DATA_UUID_E);
    assertEquals("__onNativeBleConnected('Walker');", lastCall("__onNativeBleConnected"));
    // The connection is reported with the device name, and the address is saved for later.
    assertEquals("AA:BB:CC:DD:EE:01", activity.getSharedPreferences("ixtator_ble_prefs", 0).getString("last_treadmill_addr", null));
    assertSame(control, activity.controlCharacteristic);

    // One operation at a time: the device has answered both descriptor writes; the limits are
    // read next, one after the other.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(data));
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, cccd(control));
    // Bytes 100, 0, 232 (the -24) and 3 reach the page as 'ZADoAw==', tagged with the short UUID
    // '2ad4'.
    limitsD.setValue(new byte[] {100, 0, -24, 3});
    device.onCharacteristicRead(gatt, limitsD, 0);
    idle(0);
    assertEquals("__onNativeBleLimits('2ad4', 'ZADoAw==');", lastCall("__onNativeBleLimits"));
    // The 2AD5 read gets no answer: the queue moves on after 550 ms, and control of the
    // treadmill is requested last (op code 0).
    assertFalse(Arrays.equals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes()));
    idle(550);
    assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());

    // Data notifications are tagged 'td' and control point indications 'cp', in arrival order: {4,
    // 0, 0x2c, 1} encodes as 'BAAsAQ==' and {0x80, 0, 1} as 'gAAB'.
    data.setValue(new byte[] {4, 0, 0x2c, 1});
    device.onCharacteristicChanged(gatt, data);
    control.setValue(new byte[] {(byte) 0x80, 0, 1});
    device.onCharacteristicChanged(gatt, control);
    idle(0);
    assertEquals("__onNativeBleNotify('td', 'BAAsAQ==');", calls("__onNativeBleNotify").get(0));
    assertEquals("__onNativeBleNotify('cp', 'gAAB');", calls("__onNativeBleNotify").get(1));

    // A disconnect with status 8 is reported once and clears the activity's link.
    device.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    idle(0);
    assertEquals(1, calls("__onNativeBleDisconnected").size());
    assertNull(activity.bluetoothGatt);
  }

  @Test public void controlPointWritesGoThroughTheQueueAndMuteVoiceBriefly() {
    ftms = ftmsService();
    BluetoothGatt gatt = pickAndConnect(ftms);
    idle(5 * 550);  // the setup queue, moved on by its time limit as no answers come
    assertFalse(activity.gattBusy);

    // The page passes a JSON array of byte values; [2,0,100] is written as those three bytes.
    ble().writeControlPoint("[2,0,100]");
    idle(0);
    assertArrayEquals(new byte[] {2, 0, 100}, shadowOf(gatt).getLatestWrittenBytes());
    // A control point write also mutes voice input for more than a second.
    assertTrue(activity.voskVoiceEngine.suppressUntil > System.currentTimeMillis() + 1000);
    assertFalse(activity.gattBusy);  // the device answered, the queue is free
  }

  @Test public void refusedWritesAreRetriedThenTheQueueMovesOn() {
    ftms = ftmsService();
    BluetoothGatt gatt = pickAndConnect(ftms);
    idle(5 * 550);
    shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
    ble().writeControlPoint("[8,1]");
    idle(0);
    // The BUSY refusal keeps the write from the device: the latest bytes are still the
    // request-control write from setup.
    assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
    shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
    idle(120);
    // The retry after 120 ms goes through once writes succeed again.
    assertArrayEquals(new byte[] {8, 1}, shadowOf(gatt).getLatestWrittenBytes());

    // Refused three times: the queue is freed after the last try, before its time limit.
    shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
    ble().writeControlPoint("[7]");
    idle(0);
    // The queue stays busy while tries remain.
    assertTrue(activity.gattBusy);
    // Retries come 120 ms apart, as above, so 240 ms covers the rest; the queue is then free and
    // [7] was never written.
    idle(240);
    assertFalse(activity.gattBusy);
    assertArrayEquals(new byte[] {8, 1}, shadowOf(gatt).getLatestWrittenBytes());
  }

  @Test public void disconnectClosesTheLinksAndClearsTheQueue() {
    ftms = ftmsService();
    BluetoothGatt gatt = pickAndConnect(ftms);
    // Setup writes are still queued right after connecting, so clearing them can be seen.
    assertFalse(activity.pendingWrites.isEmpty());
    // disconnect empties the queue, closes the GATT and drops both the link and the control
    // characteristic.
    ble().disconnect();
    idle(0);
    assertTrue(activity.pendingWrites.isEmpty());
    assertTrue(shadowOf(gatt).isClosed());
    assertNull(activity.bluetoothGatt);
    assertNull(activity.controlCharacteristic);
  }

  @Test public void aDeviceWithoutFtmsIsTriedThreeTimesThenReported() {
    // A device offering only a battery service has no FTMS, so each link is given up.
    BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGatt first = pickAndConnect(battery);
    int links = 1;
    // Each failed link leaves bluetoothGatt null; after 650 ms the app opens a new one unless it
    // has given up, and the loop completes that link the same way; the limit of 5 only bounds the
    // loop.
    while (activity.bluetoothGatt == null && links < 5) {
      idle(650);
      if (activity.bluetoothGatt == null) break;
      links++;
      shadowOf(activity.bluetoothGatt).addDiscoverableService(battery);
      shadowOf(activity.bluetoothGatt).notifyConnection(treadmill.getAddress());
      idle(320);
    }
    // Three links in all, the first one closed, then an error naming FTMS and no connected call.
    assertEquals(3, links);
    assertTrue(shadowOf(first).isClosed());
    assertTrue(lastCall("__onNativeBleError").contains("FTMS 0x1826"));
    assertTrue(calls("__onNativeBleConnected").isEmpty());
  }

  @Test public void theTreadmillScanStopsAfterTwentySeconds() {
    grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = adapter();
    ble().startScanAndConnect();
    idle(0);
    // At 19.9 s the scan still runs; at 20 s it stops and its callback is unregistered.
    idle(19900);
    assertTrue(activity.scanning);
    idle(100);
    assertFalse(activity.scanning);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test public void scanErrorsReachThePage() {
    MainActivity.AndroidBleBridge ble = ble();
    ble.startScanAndConnect();  // no Bluetooth permission: asked for, and the page told
    idle(0);
    assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
    // Besides the permission request, the page gets one error.
    assertEquals(1, calls("__onNativeBleError").size());

    grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    // With Bluetooth off, the page is told and no picker opens.
    shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
    ble.startScanAndConnect();
    idle(0);
    assertTrue(lastCall("__onNativeBleError").contains("\u062a\u0634\u063a\u064a\u0644"));  // "turn on"
    assertNull(ShadowAlertDialog.getLatestDialog());

    // adapter() switches Bluetooth back on, so this scan opens the picker.
    adapter();
    ble.startScanAndConnect();
    idle(0);
    // Cancelling the picker stops the scan and reports the cancel to the page.
    ShadowAlertDialog.getLatestDialog().cancel();
    idle(0);
    assertFalse(activity.scanning);
    assertTrue(lastCall("__onNativeBleError").contains("\u0625\u0644\u063a\u0627\u0621"));  // "cancelled"
  }
}
