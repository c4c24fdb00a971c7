/*
 * Handles the GATT connection to a heart-rate sensor for MainActivity and forwards its events to
 * the page through evaluateJs. After a successful connect it posts a delayed GattTask. Once
 * services are discovered it subscribes to Heart Rate Measurement notifications, and each
 * notification is decoded into beats per minute and passed to window.onAndroidHrBpm. Disconnects
 * close the GATT, clear the activity's heartRateGatt when it matches and report status false.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.ixtator.ftms.MainActivity;

import org.json.JSONObject;


public final class HeartRateGattCallback extends BluetoothGattCallback {
    public final MainActivity activity;

    public HeartRateGattCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * This is the older platform entry point, and it reads the value from the characteristic; the
     * byte-array overload below receives the value directly. Both filter on the measurement UUID
     * and share handleHeartRate.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        RuntimeSupport.checkNotNullParameter("gatt", bluetoothGatt);
        RuntimeSupport.checkNotNullParameter("characteristic", bluetoothGattCharacteristic);
        if(RuntimeSupport.areEqual(bluetoothGattCharacteristic.getUuid(), MainActivity.HEART_RATE_MEASUREMENT_UUID)) {
            this.handleHeartRate(bluetoothGattCharacteristic.getValue());
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value) {
        RuntimeSupport.checkNotNullParameter("gatt", bluetoothGatt);
        RuntimeSupport.checkNotNullParameter("characteristic", bluetoothGattCharacteristic);
        RuntimeSupport.checkNotNullParameter("value", value);
        if(RuntimeSupport.areEqual(bluetoothGattCharacteristic.getUuid(), MainActivity.HEART_RATE_MEASUREMENT_UUID)) {
            this.handleHeartRate(value);
        }
    }

    /**
     * Byte 0 holds flags and the rate follows; fewer than two bytes are ignored. If flag bit 0 is
     * set but only two bytes arrived, byte 1 is used as an 8-bit rate. Example: {0x00, 0x48} gives
     * 72, while {0x01, 0x2C, 0x01} gives 0x012C = 300, which the range check drops.
     */
    public final void handleHeartRate(byte[] value) {
        if(value != null && value.length >= 2) {
            // Flag bit 0 set: the heart rate is a 16-bit little-endian value
            int bpm = (value[0] & 1) == 0 || value.length < 3 ? value[1] & 0xFF : (value[2] & 0xFF) << 8 | value[1] & 0xFF;
            // Readings outside 35 to 230 bpm are dropped rather than sent to the page.
            if(bpm >= 35 && bpm <= 230) {
                this.activity.evaluateJs("window.onAndroidHrBpm && window.onAndroidHrBpm(" + bpm + ");");
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        RuntimeSupport.checkNotNullParameter("gatt", bluetoothGatt);
        MainActivity mainActivity = this.activity;
        if(newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A connect with a success status schedules GattTask 0 on the main handler 300 ms
            // later instead of acting inside this callback.
            mainActivity.mainHandler.postDelayed(new GattTask(0, bluetoothGatt), 300L);
            return;
        }

        // Any other state that is not disconnected, including connected with a failing status, is
        // ignored.
        if(newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }

        try {
            bluetoothGatt.close();
        } catch(Exception ignored) {
        }

        // The field is cleared only when it holds this GATT, so a late disconnect from an older
        // connection leaves a newer one in place.
        if(RuntimeSupport.areEqual(mainActivity.heartRateGatt, bluetoothGatt)) {
            mainActivity.heartRateGatt = null;
        }

        mainActivity.evaluateJs("window.onAndroidHrStatus && window.onAndroidHrStatus(false, \'\');");
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        RuntimeSupport.checkNotNullParameter("gatt", gatt);
        MainActivity activity = this.activity;
        if(status != BluetoothGatt.GATT_SUCCESS) {
            MainActivity.disconnectHeartRate(activity);
            return;
        }

        // A missing service and a missing characteristic both lead to the no-service report
        // followed by a disconnect.
        BluetoothGattService service = gatt.getService(MainActivity.HEART_RATE_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(MainActivity.HEART_RATE_MEASUREMENT_UUID);
        if(characteristic == null) {
            activity.evaluateJs("window.onAndroidHrNoService && window.onAndroidHrNoService();");
            MainActivity.disconnectHeartRate(activity);
            return;
        }

        try {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
            if(descriptor != null) {
                // From API 33 the value goes into the write call through GattUtils; older levels
                // set it on the descriptor first.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    GattUtils.writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }

            // JSONObject.quote turns the device name into a quoted, escaped string literal, so a
            // name containing quotes stays valid script. Status true is sent once the subscription
            // has been requested, with or without a descriptor.
            activity.evaluateJs("window.onAndroidHrStatus && window.onAndroidHrStatus(true, " + JSONObject.quote(activity.heartRateDeviceName) + ");");
        }
        catch(Exception ignored) {
            // Any exception during setup drops the connection instead of reporting success.
            MainActivity.disconnectHeartRate(activity);
        }
    }
}
