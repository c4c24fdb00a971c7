/*
 * Forwards a descriptor write to the BluetoothGatt overload that takes the value bytes directly.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class GattUtils {
    public static void writeDescriptor(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, byte[] value) {
        bluetoothGatt.writeDescriptor(descriptor, value);
    }
}
