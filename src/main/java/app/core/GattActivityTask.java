package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ixtator.ftms.MainActivity;

/**
 * Queued GATT step that enables indications on the control point, so its answers ('cp') reach
 * the page.
 */
public final class GattActivityTask implements Runnable {
    public final MainActivity activity;
    public final BluetoothGatt gatt;
    public final int kind;

    public GattActivityTask(MainActivity activity, BluetoothGatt gatt, int kind) {
        this.activity = activity;
        this.gatt = gatt;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        BluetoothGattCharacteristic characteristic = mainActivity.controlCharacteristic;
        if (characteristic == null) {
            mainActivity.flushWriteQueue();
            return;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
        // As in GattOperationRunnable, the queue moves on at once when nothing is written.
        if (descriptor == null) {
            mainActivity.flushWriteQueue();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            mainActivity.flushWriteQueue();
        }
    }
}
