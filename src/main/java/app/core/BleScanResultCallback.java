/*
 * Receives BLE scan results for the heart rate picker and turns each new device into a labelled
 * row. A result is dropped when its device or address is null, when a device with that address is
 * already listed, or when it has no name and does not advertise the heart rate service. Otherwise
 * the name comes from the device or, failing that, from the scan record. The label marks a watch
 * or strap found by service UUID or name keyword. The lists are not changed here: an
 * AddDeviceByMacTask carrying the device, label and match flag is posted to the activity's main
 * handler.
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
import java.util.Locale;

public final class BleScanResultCallback extends ScanCallback {
    public final MainActivity activity;
    public final List devices;
    public final ArrayAdapter listAdapter;
    public final List<String> keywords;
    public final List labels;
    public final String savedAddress;

    /**
     * devices, labels and listAdapter are the picker's own lists and adapter. savedAddress is
     * passed on unchanged to each posted task.
     */
    public BleScanResultCallback(ArrayList arrayList, List list, MainActivity mainActivity, String str, ArrayList arrayList2, ArrayAdapter arrayAdapter) {
        this.devices = arrayList;
        this.keywords = list;
        this.activity = mainActivity;
        this.savedAddress = str;
        this.labels = arrayList2;
        this.listAdapter = arrayAdapter;
    }

    @Override
    // android.bluetooth.le.ScanCallback
    public void onScanResult(int callbackType, ScanResult result) {
        RuntimeSupport.checkNotNullParameter("result", result);
        BluetoothDevice device = result.getDevice();
        // Results without a device or address are ignored, since the address is the key for
        // duplicate checks and labels.
        if (device == null)
            return;
        String address = device.getAddress();
        if (address == null)
            return;
        // Compared by address string, since a scan reports the same device many times and each
        // report arrives as a new result.
        boolean alreadyExists = false;
        if (!this.devices.isEmpty()) {
            Iterator it = this.devices.iterator();
            while (it.hasNext()) {
                if (RuntimeSupport.areEqual(((BluetoothDevice) it.next()).getAddress(), address)) {
                    alreadyExists = true;
                    break;
                }
            }
        }
        if (!alreadyExists) {
            String deviceName = null;
            // getName can throw, for example a SecurityException when the connect permission is
            // missing on newer Android. A failure counts as no name, and the scan record's name is
            // tried next.
            try {
                deviceName = device.getName();
            } catch (Exception unused) {
            }
            if (deviceName == null) {
                ScanRecord scanRecord = result.getScanRecord();
                deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
                if (deviceName == null)
                    deviceName = "";
            }
            ScanRecord scanRecord2 = result.getScanRecord();
            List<ParcelUuid> serviceUuids = scanRecord2 != null ? scanRecord2.getServiceUuids() : null;
            boolean hrService = false;
            if (serviceUuids != null && !serviceUuids.isEmpty()) {
                Iterator<ParcelUuid> it2 = serviceUuids.iterator();
                while (true) {
                    if (it2.hasNext()) {
                        if (RuntimeSupport.areEqual(it2.next().getUuid(), MainActivity.HEART_RATE_SERVICE_UUID)) {
                            hrService = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            // Locale.ROOT keeps lower-casing independent of the device language, so keyword
            // matches do not change with the user's locale.
            String lowerCase = deviceName.toLowerCase(Locale.ROOT);
            RuntimeSupport.checkNotNullWithSuffix("toLowerCase(...)", lowerCase);
            // A device counts as a watch or strap if it advertises heart rate or its name holds a keyword
            boolean typeMatch = hrService;
            if (!typeMatch) {
                for (String keyword : this.keywords) {
                    if (TextTools.containsText(lowerCase, keyword)) {
                        typeMatch = true;
                        break;
                    }
                }
            }
            // Nameless devices are kept only if they advertise heart rate. They then get a fixed
            // placeholder name, so an unnamed strap appears as the heart icon, the placeholder and
            // its address in brackets.
            if (TextTools.isBlankText(deviceName) && !hrService)
                return;
            String icon = typeMatch ? "⌚❤️ " : "📡 ";
            String name = TextTools.isBlankText(deviceName) ? "HR Sensor" : deviceName;
            String label = icon + name + " (" + address + ")";
            Handler handler = this.activity.mainHandler;
            handler.post(new AddDeviceByMacTask(this.devices, typeMatch, this.savedAddress, device, this.labels, label, this.listAdapter, address));
        }
    }
}
