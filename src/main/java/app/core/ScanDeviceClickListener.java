/*
 * Handles picking a device from the BLE scan list. It ends scanning, dismisses the dialog and
 * clears the activity's dialog reference. Then it schedules a BridgeTask in mode 1 for the chosen
 * device. The devices list must be in the same order as the dialog items, because which is used
 * directly as a list index.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.DialogInterface;

import com.ixtator.ftms.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class ScanDeviceClickListener implements DialogInterface.OnClickListener {

    public final List devices;
    public final BluetoothLeScanner scanner;
    public final DeviceScanCallback callback;
    public final MainActivity activity;
    public ScanDeviceClickListener(MainActivity activity, BluetoothLeScanner scanner, DeviceScanCallback callback, ArrayList devices) {
        this.activity = activity;
        this.scanner = scanner;
        this.callback = callback;
        this.devices = devices;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BluetoothLeScanner scanner = this.scanner;
        DeviceScanCallback callback = this.callback;
        MainActivity activity = this.activity;
        List devices = this.devices;
        RuntimeSupport.checkNotNullParameter("this$0", activity);
        RuntimeSupport.checkNotNullParameter("$callback", callback);
        RuntimeSupport.checkNotNullParameter("$devices", devices);
        activity.scanning = false;
        // The scan is stopped before connecting; a stopScan error is ignored so dismissal still
        // happens.
        try { scanner.stopScan(callback); } catch (Exception ignored) {}
        dialog.dismiss();
        activity.bleDialog = null;
        // Out-of-range positions, such as negative values the dialog uses for its own buttons,
        // dismiss without selecting anything.
        if (which >= 0 && which < devices.size()) {
            BluetoothDevice selectedDevice = (BluetoothDevice) devices.get(which);
            // The connection step is posted 260 ms later on the main handler, not run inline
            // inside the click.
            activity.mainHandler.postDelayed(new BridgeTask(activity, selectedDevice, 1), 260L);
        }
    }

}
