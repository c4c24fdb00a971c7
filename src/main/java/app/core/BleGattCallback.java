/*
 * Handles the GATT events of one connection attempt to a treadmill and reports each outcome to the
 * web page as a JavaScript call. A successful connect schedules a delayed GattTask. Service
 * discovery checks for the FTMS service, queues the setup steps through
 * MainActivity.enqueueGattOperation, saves the device address and name, and announces the
 * connection. Each read, write and descriptor-write completion calls flushWriteQueue, so the
 * queued steps advance one per completion. Failures before FTMS is confirmed post a
 * MainActivityTask retry, and ftmsFound lets a later disconnect tell a failed setup from a dropped
 * session.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.ixtator.ftms.MainActivity;

/**
 * GATT callback for the treadmill connection. Forwards notifications, limit reads and
 * connection state changes to the web page through MainActivity.evaluateJs.
 */
public final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Owns the handler, write queue, busy flag and current BluetoothGatt that this callback reads
     * and resets.
     */
    public final MainActivity activity;
    /**
     * Mutable holder, so setting it here is seen by anyone holding the same object, not only this
     * callback.
     */
    public final BooleanHolder ftmsFound;
    /**
     * Retries are scheduled only while this is below 2, so an attempt numbered 2 or more reports
     * the error instead.
     */
    public final int retryCount;
    public final BluetoothDevice device;

    public BleGattCallback(MainActivity activity, BooleanHolder ftmsFound, int retryCount, BluetoothDevice device) {
        this.activity = activity;
        this.ftmsFound = ftmsFound;
        this.retryCount = retryCount;
        this.device = device;
    }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MainActivity activity = this.activity;
            if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS && newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                // Start service discovery after a short delay.
                activity.mainHandler.postDelayed(new GattTask(1, gatt), 320L);
                return;
            }
            // Any other state with a success status is ignored; a failure status counts as a disconnect.
            if (newState != android.bluetooth.BluetoothProfile.STATE_DISCONNECTED && status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Clearing the queue and the busy flag stops queued operations from being sent to a
            // closed connection or stalling the next one.
            activity.pendingWrites.clear();
            activity.gattBusy = false;
            Handler mainHandler = activity.mainHandler;
            // Removes the pending timeout task because there is no longer an operation for it to
            // time out.
            mainHandler.removeCallbacks(activity.gattTimeoutTask);
            try { gatt.close(); } catch (Exception ignored) {}
            // Cleared only when it is this gatt, so a newer connection stored on the activity is
            // kept.
            if (RuntimeSupport.areEqual(activity.bluetoothGatt, gatt)) activity.bluetoothGatt = null;
            // Retry silently (up to two more attempts) while the FTMS service has not been found yet.
            if (!ftmsFound.value) {
                int retryCount = this.retryCount;
                // No retry is posted once the activity is finishing or destroyed, and the failure
                // falls through to the error message.
                if (retryCount < 2 && !activity.isFinishing() && !activity.isDestroyed()) {
                    mainHandler.postDelayed(new MainActivityTask(activity, device, retryCount, 0), 650L);
                    return;
                }
            }
            if (!ftmsFound.value) {
                // The numeric status is concatenated in, so the page sees the raw GATT code.
                activity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0645\u0634\u0627\u064a\u0629 (\u0631\u0645\u0632 ' + "
                        + status + " + ') \u2014 \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u0627\u064b');");
            } else {
                // FTMS was confirmed earlier on this connection, so the loss is a disconnect, not
                // a setup failure.
                activity.evaluateJs("window.__onNativeBleDisconnected && window.__onNativeBleDisconnected();");
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic hrCharacteristic = null;
            // A failed discovery status is handled the same as a device without the FTMS service.
            BluetoothGattService ftmsService = status == android.bluetooth.BluetoothGatt.GATT_SUCCESS ? gatt.getService(MainActivity.FTMS_SERVICE_UUID) : null;
            BluetoothDevice device = this.device;
            MainActivity activity = this.activity;
            if (ftmsService == null) {
                // FTMS service missing: close this connection and retry, up to two more attempts.
                int retryCount = this.retryCount;
                if (retryCount < 2 && !activity.isFinishing() && !activity.isDestroyed()) {
                    // Unlike the disconnect path, this connection is still open, so it is
                    // disconnected before closing.
                    try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {}
                    if (RuntimeSupport.areEqual(activity.bluetoothGatt, gatt)) activity.bluetoothGatt = null;
                    activity.mainHandler.postDelayed(new MainActivityTask(activity, device, retryCount, 1), 650L);
                    return;
                }
                activity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u0645\u062e\u062a\u0627\u0631 \u0644\u0627 \u064a\u062f\u0639\u0645 \u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0634\u0627\u064a\u0629 FTMS 0x1826');");
                return;
            }
            // Set before any setup is queued, so a drop from here on reports a disconnect instead
            // of retrying.
            ftmsFound.value = true;
            // Stored on the activity because later control-point operations use it outside this
            // callback.
            activity.controlCharacteristic = ftmsService.getCharacteristic(MainActivity.CONTROL_POINT_UUID);
            BluetoothGattCharacteristic dataCharacteristic = ftmsService.getCharacteristic(MainActivity.TREADMILL_DATA_UUID);
            BluetoothGattCharacteristic limits2ad4 = ftmsService.getCharacteristic(MainActivity.FTMS_DATA_UUID_D);
            BluetoothGattCharacteristic limits2ad5 = ftmsService.getCharacteristic(MainActivity.FTMS_DATA_UUID_E);
            // Queue the setup operations; they run one after another.
            if (dataCharacteristic != null) {
                // Queue order is treadmill data, control point, the two limit reads, heart rate,
                // then the final activity action; characteristics the device lacks are skipped.
                MainActivity.enqueueGattOperation(activity, new GattOperationRunnable(gatt, dataCharacteristic, activity, 0));
            }
            if (activity.controlCharacteristic != null) {
                MainActivity.enqueueGattOperation(activity, new GattActivityTask(activity, gatt, 4));
            }
            if (limits2ad4 != null) {
                MainActivity.enqueueGattOperation(activity, new GattOperationRunnable(gatt, limits2ad4, activity, 1));
            }
            if (limits2ad5 != null) {
                MainActivity.enqueueGattOperation(activity, new GattOperationRunnable(gatt, limits2ad5, activity, 2));
            }
            BluetoothGattService hrService = gatt.getService(MainActivity.HEART_RATE_SERVICE_UUID);
            if (hrService != null) {
                hrCharacteristic = hrService.getCharacteristic(MainActivity.HEART_RATE_MEASUREMENT_UUID);
            }
            if (hrCharacteristic != null) {
                MainActivity.enqueueGattOperation(activity, new GattOperationRunnable(gatt, hrCharacteristic, activity, 3));
            }
            // Always queued last, so it runs only after every setup step above has completed.
            MainActivity.enqueueGattOperation(activity, new ActivityActionTask(activity, 15));
            String name = device.getName();
            // Quotes are removed from the name; it is escaped before it goes into the JS string literal.
            String safeName = TextTools.replaceAll(name == null ? "FTMS Treadmill" : name, "'", "");
            try {
                // A failure to save preferences is swallowed so the connected notice below still
                // goes out.
                activity.getSharedPreferences("ixtator_ble_prefs", Context.MODE_PRIVATE).edit().putString("last_treadmill_addr", device.getAddress())
                        .putString("last_treadmill_name", safeName).apply();
            } catch (Exception ignored) {}
            // Quotes are already stripped, but backslashes, double quotes and control characters
            // can remain, hence the escaping.
            activity.evaluateJs("window.__onNativeBleConnected && window.__onNativeBleConnected('" + escapeJs(safeName) + "');");
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            MainActivity activity = this.activity;
            // A null value skips forwarding but still falls through to flushWriteQueue.
            if (value != null) {
                // NO_WRAP gives one line with no newline, and the Base64 alphabet has no quote or
                // backslash, so it fits the single-quoted literal as is.
                String b64 = Base64.encodeToString(value, Base64.NO_WRAP);
                // Only the two limit characteristics are forwarded; any other read just advances
                // the queue.
                if (RuntimeSupport.areEqual(characteristic.getUuid(), MainActivity.FTMS_DATA_UUID_D)) {
                    activity.evaluateJs("window.__onNativeBleLimits && window.__onNativeBleLimits('2ad4', '" + b64 + "');");
                } else if (RuntimeSupport.areEqual(characteristic.getUuid(), MainActivity.FTMS_DATA_UUID_E)) {
                    activity.evaluateJs("window.__onNativeBleLimits && window.__onNativeBleLimits('2ad5', '" + b64 + "');");
                }
            }
            // Called whatever the status or value, so a failed read does not block the remaining
            // queued operations.
            activity.flushWriteQueue();
        }

      @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is ignored; completion alone moves the queue on.
            activity.flushWriteQueue();
        }

      @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes finish notification setup, and their completion also advances the
            // queue regardless of status.
            activity.flushWriteQueue();
        }

      @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A notification without a value is dropped and nothing is sent to the page.
            if (value == null) return;
            String b64 = Base64.encodeToString(value, Base64.NO_WRAP);
            MainActivity activity = this.activity;
            // The first argument tells the page which stream the Base64 payload is from; unknown
            // UUIDs are dropped.
            if (RuntimeSupport.areEqual(characteristic.getUuid(), MainActivity.TREADMILL_DATA_UUID)) {
                activity.evaluateJs("window.__onNativeBleNotify && window.__onNativeBleNotify('td', '" + b64 + "');");
            } else if (RuntimeSupport.areEqual(characteristic.getUuid(), MainActivity.CONTROL_POINT_UUID)) {
                activity.evaluateJs("window.__onNativeBleNotify && window.__onNativeBleNotify('cp', '" + b64 + "');");
            } else if (RuntimeSupport.areEqual(characteristic.getUuid(), MainActivity.HEART_RATE_MEASUREMENT_UUID)) {
                activity.evaluateJs("window.__onNativeBleNotify && window.__onNativeBleNotify('hr', '" + b64 + "');");
            }
        }

        private static String escapeJs(String s) {
            // The extra 16 characters leave room for a few escapes before the builder has to grow.
            StringBuilder sb = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // U+2028 and U+2029 are escaped because older JavaScript engines treat them as
                // line terminators that would break the literal.
                if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == 0x7f
                        || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                    // Locale.ROOT keeps the four hex digits in ASCII whatever the device locale
                    // is.
                    sb.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
}
