/*
 * Click listener with two roles chosen by constructor. Mode 0 handles choosing a heart-rate device
 * from a list: it stops that scan, closes any previous heart-rate GATT, saves the choice in
 * preferences and opens a new LE GATT connection. Mode 1 acts as the cancel button of the BLE scan
 * dialog: it stops the scan and reports a cancel message to the page, just as the dialog's cancel
 * listener does.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtator.ftms.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class ScanDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object target;
    public final Object payload;
    public final MainActivity activity;
    /**
     * Mode 0: target holds the stop action for the heart-rate scan and payload holds the device
     * list shown in the dialog.
     */
    public ScanDialogListener(StopScanTask stopCallback, ArrayList devices, MainActivity activity) {
        this.mode = 0;
        this.target = stopCallback;
        this.payload = devices;
        this.activity = activity;
    }


    /**
     * Mode 1: target is the scanner and payload is the scan callback to unregister.
     */
    public ScanDialogListener(MainActivity activity, BluetoothLeScanner scanner, DeviceScanCallback callback) {
        this.mode = 1;
        this.activity = activity;
        this.target = scanner;
        this.payload = callback;
    }


    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        final Object obj = this.target;
        final MainActivity activity = this.activity;
        final Object obj2 = this.payload;
        switch (this.mode) {
            case 0:
                StopCallback stop = (StopCallback) obj;
                List<BluetoothDevice> devices = (List) obj2;
                RuntimeSupport.checkNotNullParameter("$stopHrScan", stop);
                RuntimeSupport.checkNotNullParameter("$devices", devices);
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                // The scan is stopped before any index check, so even an out-of-range click ends
                // scanning.
                stop.stop();
                if (which >= 0 && which < devices.size()) {
                    BluetoothDevice dev = devices.get(which);
                    String n;
                    // getName can throw, for example when permissions are missing, so the name is
                    // read defensively.
                    try { n = dev.getName(); } catch (Exception ignored) { n = null; }
                    // The display name falls back from device name, to address, to "HR Watch".
                    final String name = (n != null) ? n : (dev.getAddress() != null ? dev.getAddress() : "HR Watch");
                    try {
                        // The old connection is disconnected and closed first, and each step is
                        // null-checked. Errors are swallowed so the field is still reset and a new
                        // connection is made.
                        BluetoothGatt downHrGatt = activity.heartRateGatt;
                        if (downHrGatt != null) {
                            downHrGatt.disconnect();
                        }
                        BluetoothGatt closeGatt = activity.heartRateGatt;
                        if (closeGatt != null) {
                            closeGatt.close();
                        }
                    } catch (Exception ignored) {
                    }
                    activity.heartRateGatt = null;
                    activity.heartRateDeviceName = name;
                    // The address and name are persisted under the "sr_ble_v1" preferences, so the
                    // last heart-rate device can be found again later; apply writes
                    // asynchronously.
                    activity.getSharedPreferences("sr_ble_v1", Context.MODE_PRIVATE).edit().putString("last_hr_mac", dev.getAddress()).putString("last_hr_name", name).apply();
                    // autoConnect is false and TRANSPORT_LE forces a Bluetooth Low Energy link.
                    // The returned GATT replaces the field that was cleared above.
                    activity.heartRateGatt = dev.connectGatt(activity, false, new HeartRateGattCallback(activity), BluetoothDevice.TRANSPORT_LE);
                }
                return;
            default:
                BluetoothLeScanner scanner = (BluetoothLeScanner) obj;
                DeviceScanCallback callback = (DeviceScanCallback) obj2;
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                RuntimeSupport.checkNotNullParameter("$callback", callback);
                // Same cleanup as the scan cancel listener, plus an explicit dismiss, because a
                // button click does not count as a cancel.
                activity.scanning = false;
                try { scanner.stopScan(callback); } catch (Exception ignored2) {}
                dialog.dismiss();
                activity.bleDialog = null;
                activity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0628\u062d\u062b');");
                return;
        }
    }

}
