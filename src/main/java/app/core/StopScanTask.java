/*
 * Stops the heart rate scan at most once per start. It acts only while heartRateScanning is set
 * and the holder already has a callback. It clears the flag before calling stopScan with that
 * callback and ignores errors. Later calls from timers or dialog listeners sharing the instance
 * then do nothing.
 */
package app.core;

import android.bluetooth.le.BluetoothLeScanner;

import com.ixtator.ftms.MainActivity;

public final class StopScanTask extends LambdaBase implements StopCallback {
    public final MainActivity activity;
    public final ObjectHolder state;
    public final BluetoothLeScanner scanner;

    public StopScanTask(MainActivity mainActivity, ObjectHolder objectHolder, BluetoothLeScanner bluetoothLeScanner) {
        this.activity = mainActivity;
        this.state = objectHolder;
        this.scanner = bluetoothLeScanner;
    }

    @Override
    public final void stop() {
        if (this.activity.heartRateScanning) {
            BleScanResultCallback bleScanResultCallback = this.state.value;
            if (bleScanResultCallback != null) {
                this.activity.heartRateScanning = false;
                try {
                    this.scanner.stopScan(bleScanResultCallback);
                } catch (Exception unused) {
                }
            }
        }
    }
}
