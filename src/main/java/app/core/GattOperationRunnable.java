/*
 * Runs one queued Bluetooth GATT step for MainActivity. Types 1 and 2 read the characteristic,
 * while type 0 and any other value turn on notifications and write the client configuration
 * descriptor. When a request cannot be issued, the activity's flushWriteQueue is called directly,
 * because no completion callback arrives for a request the stack refused.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ixtator.ftms.MainActivity;


public final class GattOperationRunnable implements Runnable {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final MainActivity activity;
    /**
     * Selects the step: only 1 and 2 read, and every other value subscribes.
     */
    public final int type;

    public GattOperationRunnable(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, MainActivity mainActivity, int type) {
        this.type = type;
        this.gatt = bluetoothGatt;
        this.characteristic = bluetoothGattCharacteristic;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int type = this.type;
        BluetoothGattCharacteristic characteristic = this.characteristic;
        MainActivity mainActivity = this.activity;
        BluetoothGatt gatt = this.gatt;
        switch(type) {
            case 0: {
                RuntimeSupport.checkNotNullParameter("$gatt", gatt);
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // This only enables local delivery; the remote device starts sending only after
                // the descriptor write below.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
                if(descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // writeDescriptor returns false when the request was not queued, so
                    // flushWriteQueue is called here instead of waiting for onDescriptorWrite.
                    if(!gatt.writeDescriptor(descriptor)) {
                        mainActivity.flushWriteQueue();
                    }
                }
                else {
                    // Without the descriptor there is nothing to write, so flushWriteQueue is
                    // called at once.
                    mainActivity.flushWriteQueue();
                }
                break;
            }
            case 1: {
                RuntimeSupport.checkNotNullParameter("$gatt", gatt);
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // A read that starts leads to onCharacteristicRead later; a refused one gets no
                // callback, so flushWriteQueue is called now.
                if(!gatt.readCharacteristic(characteristic)) {
                    mainActivity.flushWriteQueue();
                }
                break;
            }
            case 2: {
                RuntimeSupport.checkNotNullParameter("$gatt", gatt);
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                if(!gatt.readCharacteristic(characteristic)) {
                    mainActivity.flushWriteQueue();
                }

                break;
            }
            default: {
                RuntimeSupport.checkNotNullParameter("$gatt", gatt);
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // Uses the same subscription steps as type 0.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
                if(descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if(!gatt.writeDescriptor(descriptor)) {
                        mainActivity.flushWriteQueue();
                    }
                }
                else {
                    mainActivity.flushWriteQueue();
                }
            }
        }
    }
}
