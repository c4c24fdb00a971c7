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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HeartRateTest extends AppTestBase {
  BluetoothAdapter adapter;
  BluetoothDevice strap;
  BluetoothGattCharacteristic measurement;

  MainActivity.AndroidBleBridge ble() {
    return (MainActivity.AndroidBleBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBle");
  }

  static BluetoothGattService heartRateService() {
    BluetoothGattService s = new BluetoothGattService(MainActivity.HEART_RATE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(MainActivity.HEART_RATE_MEASUREMENT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    c.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
    s.addCharacteristic(c);
    return s;
  }

  /** Opens the strap picker with a saved strap, lists a scanned one and picks it; returns its link. */
  BluetoothGatt pickStrap(BluetoothGattService service) {
    grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    activity.getSharedPreferences("sr_ble_v1", 0).edit().putString("last_hr_mac", "11:22:33:44:55:66").putString("last_hr_name", "Old band").apply();
    strap = adapter.getRemoteDevice("AA:BB:CC:00:00:0D");
    shadowOf(strap).setName("Polar H10");
    ble().startHrScanAndConnect();
    idle(0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();
    BluetoothDevice speaker = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
    shadowOf(speaker).setName("Speaker");
    scan.onScanResult(1, TreadmillTest.advert(speaker, "Speaker", 0x110b));
    scan.onScanResult(1, TreadmillTest.advert(strap, "Polar H10", 0x180d));
    idle(0);
    // The saved strap first, then the heart-rate device, then the rest.
    assertEquals("\u2b50\u231a Old band (\u0622\u062e\u0631 \u0633\u0627\u0639\u0629)", dialog.getListView().getAdapter().getItem(0));
    assertEquals("\u231a\u2764\ufe0f Polar H10 (AA:BB:CC:00:00:0D)", dialog.getListView().getAdapter().getItem(1));
    assertEquals("\ud83d\udce1 Speaker (AA:BB:CC:00:00:01)", dialog.getListView().getAdapter().getItem(2));
    shadowOf(dialog).clickOnItem(1);
    assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    BluetoothGatt gatt = activity.heartRateGatt;
    if (service != null) measurement = service.getCharacteristic(MainActivity.HEART_RATE_MEASUREMENT_UUID);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).notifyConnection(strap.getAddress());
    idle(300);
    return gatt;
  }

  @Test public void aPickedStrapSendsItsBeatsToThePage() {
    BluetoothGatt gatt = pickStrap(heartRateService());
    assertEquals("AA:BB:CC:00:00:0D", activity.getSharedPreferences("sr_ble_v1", 0).getString("last_hr_mac", null));
    assertEquals("onAndroidHrStatus(true, \"Polar H10\");", lastCall("onAndroidHrStatus"));
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

    BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
    device.onCharacteristicChanged(gatt, measurement, new byte[] {0, 72});
    device.onCharacteristicChanged(gatt, measurement, new byte[] {1, (byte) 200, 0});  // 16-bit value
    device.onCharacteristicChanged(gatt, measurement, new byte[] {1, 0x2c, 1});        // 300: dropped
    device.onCharacteristicChanged(gatt, measurement, new byte[] {0, 30});             // 30: dropped
    device.onCharacteristicChanged(gatt, measurement, new byte[] {0, (byte) 230});
    idle(0);
    assertEquals(java.util.Arrays.asList("onAndroidHrBpm(72);", "onAndroidHrBpm(200);", "onAndroidHrBpm(230);"), calls("onAndroidHrBpm"));

    ble().disconnectHr();
    idle(0);
    assertTrue(shadowOf(gatt).isClosed());
    assertNull(activity.heartRateGatt);
    assertEquals("onAndroidHrStatus(false, '');", lastCall("onAndroidHrStatus"));
  }

  @Test public void closingTheAppReleasesTheStrapLink() {
    BluetoothGatt gatt = pickStrap(heartRateService());
    controller.pause().stop().destroy();
    assertTrue(shadowOf(gatt).isClosed());
    assertNull(activity.heartRateGatt);
  }

  @Test public void aStrapWithoutTheHeartRateServiceIsDropped() {
    BluetoothGattService battery = new BluetoothGattService(java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGatt gatt = pickStrap(battery);
    assertEquals(1, calls("onAndroidHrNoService").size());
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals("onAndroidHrStatus(false, '');", lastCall("onAndroidHrStatus"));
  }

  @Test public void theStrapScanStopsAfterTwelveSeconds() {
    grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    ble().startHrScanAndConnect();
    idle(0);
    idle(11900);
    assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    idle(100);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    assertFalse(activity.heartRateScanning);
  }
}
