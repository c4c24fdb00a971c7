/*
 * Pairs a kind code with an untyped target so that one Runnable class can be posted for several
 * deferred actions. The cast in run depends on the kind, so a target that does not match its kind
 * throws ClassCastException.
 */
package app.core;

import android.bluetooth.BluetoothGatt;

// Kinds 0 and 1 start service discovery on a GATT connection; any other kind stops the heart-rate scan
public final class GattTask implements Runnable {
    public final int kind;
    public final Object target;

    public GattTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BluetoothGatt gatt = (BluetoothGatt) this.target;
                try {
                    // Any exception from discoverServices is swallowed, so a failed request just
                    // ends the task; the cast above is outside the try and is not caught.
                    gatt.discoverServices();
                } catch (Exception e) {
                }
                break;
            }
            case 1: {
                BluetoothGatt gatt = (BluetoothGatt) this.target;
                try {
                    gatt.discoverServices();
                } catch (Exception e) {
                }
                break;
            }
            default:
                ((StopCallback) this.target).stop();
                break;
        }
    }
}
