/*
 * Turns BLE scan results into list entries. It resolves a trimmed device name, checks whether the
 * advertisement lists the FTMS service, drops unnamed devices that lack it, and builds an
 * icon-prefixed label that includes the address. The add is posted to the activity's main handler
 * as an AddDeviceTask with first set for FTMS devices, so they are inserted at the top. Duplicates
 * are filtered there by address.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import com.ixtator.ftms.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceScanCallback extends ScanCallback {
    public final MainActivity activity;
    public final List devices;
    public final ArrayAdapter listAdapter;
    public final List labels;

    public DeviceScanCallback(MainActivity mainActivity, ArrayList devices, ArrayList labels, ArrayAdapter listAdapter) {
        this.activity = mainActivity;
        this.devices = devices;
        this.labels = labels;
        this.listAdapter = listAdapter;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        // Results without a device or an address are ignored, since the address is the
        // de-duplication key.
        BluetoothDevice device = scanResult != null ? scanResult.getDevice() : null;
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        if (address == null) {
            return;
        }
        String deviceName = "";
        // The advertised name wins and the device's own name is the fallback; any exception leaves
        // the name empty instead of aborting the result.
        try {
            ScanRecord record = scanResult.getScanRecord();
            String name = record != null ? record.getDeviceName() : null;
            if (name == null || (name = TextTools.trimWhitespace(name).toString()) == null) {
                name = device.getName();
                if (name != null) {
                    name = TextTools.trimWhitespace(name).toString();
                } else {
                    name = "";
                }
            }
            deviceName = name;
        } catch (Exception ignored) {
        }
        boolean isFtms = false;
        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null) {
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            if (serviceUuids != null && !serviceUuids.isEmpty()) {
                Iterator<ParcelUuid> it = serviceUuids.iterator();
                while (it.hasNext()) {
                    if (RuntimeSupport.areEqual(it.next().getUuid(), MainActivity.FTMS_SERVICE_UUID)) {
                        isFtms = true;
                        break;
                    }
                }
            }
        }
        // Unnamed devices are listed only when they advertise the FTMS service
        if (!isFtms && deviceName.length() == 0) {
            return;
        }
        String label = "📶 " + deviceName + " (" + address + ')';
        if (isFtms) {
            // An FTMS device with no name still gets a readable label.
            if (deviceName.length() <= 0) {
                deviceName = "FTMS Treadmill";
            }
            label = "🏃 " + deviceName + " (" + address + ')';
        }
        Handler handler = this.activity.mainHandler;
        // Posting keeps all list and adapter changes on the handler's thread.
        handler.post(new AddDeviceTask(this.devices, isFtms, device, this.labels, label, this.listAdapter, address));
    }
}
