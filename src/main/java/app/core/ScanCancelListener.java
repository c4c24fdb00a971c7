/*
 * Handles the user cancelling the BLE scan dialog. It clears the activity's scanning flag, stops
 * the scan tied to the given callback, drops the dialog reference, and reports a cancel message to
 * the page's BLE error hook.
 */
package app.core;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.DialogInterface;

import com.ixtator.ftms.MainActivity;

public final class ScanCancelListener implements DialogInterface.OnCancelListener {

    public final BluetoothLeScanner scanner;
    public final DeviceScanCallback callback;
    public final MainActivity activity;
    public ScanCancelListener(MainActivity activity, BluetoothLeScanner scanner, DeviceScanCallback callback) {
        this.activity = activity;
        this.scanner = scanner;
        this.callback = callback;
    }


    @Override
    public final void onCancel(DialogInterface dialog) {
        BluetoothLeScanner scanner = this.scanner;
        DeviceScanCallback callback = this.callback;
        MainActivity activity = this.activity;
        RuntimeSupport.checkNotNullParameter("this$0", activity);
        RuntimeSupport.checkNotNullParameter("$callback", callback);
        // The flag is cleared before stopping the scan, so the activity is marked as no longer
        // scanning even if stopScan throws.
        activity.scanning = false;
        // Failures from stopScan are ignored so the remaining cleanup and the page notice still
        // happen.
        try { scanner.stopScan(callback); } catch (Exception ignored) {}
        // Clearing the reference tells the activity no scan dialog is open.
        activity.bleDialog = null;
        activity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0628\u062d\u062b');");
    }

}
