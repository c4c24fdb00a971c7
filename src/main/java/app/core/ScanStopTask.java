package app.core;

import android.bluetooth.le.BluetoothLeScanner;

import com.ixtator.ftms.MainActivity;

/**
 * The treadmill scan's time limit: stops the scan if it is still running.
 */
public final class ScanStopTask implements Runnable {
    public final MainActivity activity;
    public final BluetoothLeScanner scanner;
    public final DeviceScanCallback callback;
    public final int kind;

    public ScanStopTask(MainActivity activity, BluetoothLeScanner scanner, DeviceScanCallback callback, int kind) {
        this.activity = activity;
        this.scanner = scanner;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A pick or a cancel has already cleared the flag and stopped the scan.
        if (this.activity.scanning) {
            this.activity.scanning = false;
            try {
                this.scanner.stopScan(this.callback);
            } catch (Exception ignored) {
            }
        }
    }
}
