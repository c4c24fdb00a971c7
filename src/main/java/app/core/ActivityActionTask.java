/*
 * Runs one of the MainActivity actions numbered 0 to 15, chosen by an integer code, so a single
 * Runnable type can be posted to the activity's handler for each of them. Codes 0, 2 and 6 manage
 * the pending-write queue and the GATT connections, with gattBusy marking a write in flight. Codes
 * 3 and 4 check permission and adapter state, then open a picker dialog that a low-latency BLE
 * scan fills, for a treadmill or a heart rate monitor. The remaining codes forward to the
 * activity's speech, voice and gesture methods. The default branch handles every code outside 0 to
 * 15 by calling resumeListening, and code 14 does the same.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.ArrayAdapter;

import com.ixtator.ftms.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no state beyond its two final fields, so one instance can be posted and run any number of
 * times, and each run repeats the same action.
 */
public final class ActivityActionTask implements Runnable {
    /**
     * Selects the branch run() takes; values outside 0 to 15, negative ones included, take the
     * default branch.
     */
    public final int action;
    /**
     * Activity whose fields and methods every branch reads or changes; each branch first checks
     * that it is not null.
     */
    public final MainActivity activity;

    public ActivityActionTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // Acts only while a write is marked in flight. The flag is cleared before
                // flushWriteQueue is called, so that call runs with the queue already marked idle.
                if (mainActivity.gattBusy) {
                    mainActivity.gattBusy = false;
                    mainActivity.flushWriteQueue();
                }
                return;
            }
            // Codes 1 and 7 are identical: each only calls speakGreeting.
            case 1: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.speakGreeting();
                return;
            }
            case 2: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                Handler handler = mainActivity.mainHandler;
                ActivityActionTask timeoutTask = mainActivity.gattTimeoutTask;
                // Cancels the timeout left from the previous write first, so at most one timeout
                // is armed and it always belongs to the write started below.
                handler.removeCallbacks(timeoutTask);
                // Run the next queued write and arm the timeout that releases the queue
                Runnable runnable = mainActivity.pendingWrites.poll();
                if (runnable != null) {
                    mainActivity.gattBusy = true;
                    // The timeout is armed before the write runs, so it stays in place even if
                    // runnable.run() throws out of this method.
                    handler.postDelayed(timeoutTask, 550L);
                    runnable.run();
                } else {
                    // With the queue empty, the busy flag is dropped and no timeout stays armed,
                    // since it was removed above.
                    mainActivity.gattBusy = false;
                }
                return;
            }
            case 3: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // Nothing happens for an activity that is finishing or destroyed, because the
                // picker dialog needs a live window.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    // Without scan permission, the branch only asks for permissions and reports an
                    // error through the page's hook, which is called only when the page defined
                    // it. The user must start the scan again once permission is granted.
                    if (!mainActivity.hasScanPermission()) {
                        mainActivity.requestAppPermissions();
                        mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u064a\u0631\u062c\u0649 \u0627\u0644\u0633\u0645\u0627\u062d \u0628\u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u0623\u0648\u0644\u0627\u064b \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629');");
                    } else {
                        try {
                            // A picker left from an earlier call is dismissed first; a failed
                            // dismiss is ignored and the field is cleared either way.
                            Dialog bleDialog = mainActivity.bleDialog;
                            if (bleDialog != null) {
                                bleDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        mainActivity.bleDialog = null;
                        // A missing or unexpected system service and a null adapter all lead to
                        // the same Bluetooth-off error as a disabled adapter.
                        Object systemService = mainActivity.getSystemService("bluetooth");
                        BluetoothManager manager;
                        if (systemService instanceof BluetoothManager) {
                            manager = (BluetoothManager) systemService;
                        } else {
                            manager = null;
                        }
                        BluetoothAdapter adapter;
                        if (manager != null) {
                            adapter = manager.getAdapter();
                        } else {
                            adapter = null;
                        }
                        if (adapter != null && adapter.isEnabled()) {
                            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                            // getBluetoothLeScanner returns null while Bluetooth is off, which can
                            // happen between the isEnabled check and this call.
                            if (scanner == null) {
                                mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0639\u0630\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0645\u0627\u0633\u062d \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b');");
                            } else {
                                // devices and labels are parallel lists: labels[n] is the row the
                                // adapter shows for devices[n]. Every addition must go to both, in
                                // the same order, or a tap would select the wrong device.
                                ArrayList<BluetoothDevice> devices = new ArrayList<>();
                                ArrayList<String> labels = new ArrayList<>();
                                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(mainActivity,
                                        android.R.layout.select_dialog_singlechoice, labels);
                                // Offer the last used treadmill first
                                try {
                                    // The saved treadmill gets the first row before scanning
                                    // starts. A missing or blank address adds nothing. An address
                                    // that getRemoteDevice rejects throws into the empty catch, so
                                    // the picker still opens with scan results only.
                                    SharedPreferences preferences = mainActivity.getSharedPreferences("ixtator_ble_prefs", Context.MODE_PRIVATE);
                                    String savedAddress = preferences.getString("last_treadmill_addr", null);
                                    String savedName = preferences.getString("last_treadmill_name", "FTMS Treadmill");
                                    if (savedAddress != null && !TextTools.isBlankText(savedAddress)) {
                                        BluetoothDevice remoteDevice = adapter.getRemoteDevice(savedAddress);
                                        RuntimeSupport.checkNotNull(remoteDevice);
                                        devices.add(remoteDevice);
                                        labels.add("\u26a1 " + savedName
                                                + " (\u0622\u062e\u0631 \u0645\u0634\u0627\u064a\u0629 / Dernier tapis)");
                                    }
                                } catch (Exception e) {
                                }
                                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                                // One callback instance goes to startScan, the three dialog
                                // listeners and the stop timer, because stopScan only stops the
                                // scan registered with that same callback.
                                DeviceScanCallback scanCallback = new DeviceScanCallback(mainActivity, devices, labels, listAdapter);
                                AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                                        .setTitle("\ud83d\udd0d \u0627\u062e\u062a\u0631 \u0627\u0644\u0645\u0634\u0627\u064a\u0629 \u0644\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0637\u0644\u0628 \u0627\u0644\u062a\u062d\u0643\u0645 / Choisir le tapis")
                                        .setAdapter(listAdapter, new ScanDeviceClickListener(mainActivity, scanner, scanCallback, devices))
                                        .setNegativeButton("\u0625\u0644\u063a\u0627\u0621 / Annuler",
                                                new ScanDialogListener(mainActivity, scanner, scanCallback))
                                        .setOnCancelListener(new ScanCancelListener(mainActivity, scanner, scanCallback)).create();
                                // Stored on the activity so the next run of code 3 can dismiss it.
                                mainActivity.bleDialog = dialog;
                                dialog.show();
                                // Set just before startScan. If the start throws, the flag is
                                // reset, the dialog already shown is dismissed, the page gets an
                                // error and no stop timer is posted.
                                mainActivity.scanning = true;
                                try {
                                    scanner.startScan(null, settings, scanCallback);
                                } catch (Exception e) {
                                    mainActivity.scanning = false;
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e1) {
                                    }
                                    mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0639\u0630\u0631 \u0628\u062f\u0621 \u0627\u0644\u0628\u062d\u062b \u2014 \u062a\u0623\u0643\u062f \u0645\u0646 \u0623\u0630\u0648\u0646\u0627\u062a \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b');");
                                    return;
                                }
                                // Posts a ScanStopTask holding this scanner and callback, to run
                                // 20000 ms (20 s) after the scan starts.
                                mainActivity.mainHandler.postDelayed(new ScanStopTask(mainActivity, scanner, scanCallback, 0), 20000L);
                            }
                        } else {
                            // Reached when no adapter could be obtained or the adapter is
                            // disabled.
                            mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u064a\u0631\u062c\u0649 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u0641\u064a \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b');");
                        }
                    }
                }
                return;
            }
            // Heart rate picker: the same checks as code 3, but the scan starts before the dialog
            // is built, results are classed by name keyword or advertised service, and the stop
            // timer waits 12 s instead of 20.
            case 4: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    if (!mainActivity.hasScanPermission()) {
                        mainActivity.requestAppPermissions();
                        mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u064a\u0631\u062c\u0649 \u0627\u0644\u0633\u0645\u0627\u062d \u0628\u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u0623\u0648\u0644\u0627\u064b');");
                    } else {
                        try {
                            Dialog heartRateDialog = mainActivity.heartRateDialog;
                            if (heartRateDialog != null) {
                                heartRateDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        mainActivity.heartRateDialog = null;
                        Object systemService = mainActivity.getSystemService("bluetooth");
                        BluetoothManager manager;
                        if (systemService instanceof BluetoothManager) {
                            manager = (BluetoothManager) systemService;
                        } else {
                            manager = null;
                        }
                        BluetoothAdapter adapter;
                        if (manager != null) {
                            adapter = manager.getAdapter();
                        } else {
                            adapter = null;
                        }
                        if (adapter != null && adapter.isEnabled()) {
                            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                            if (scanner == null) {
                                mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0639\u0630\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0645\u0627\u0633\u062d \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b');");
                            } else {
                                ArrayList<BluetoothDevice> devices = new ArrayList<>();
                                ArrayList<String> labels = new ArrayList<>();
                                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(mainActivity,
                                        android.R.layout.select_dialog_singlechoice, labels);
                                // Both stored strings default to empty and a null becomes empty.
                                // So savedAddress never reaches the callback as null, and a blank
                                // one just adds no saved row.
                                SharedPreferences preferences = mainActivity.getSharedPreferences("sr_ble_v1", Context.MODE_PRIVATE);
                                String savedName = "";
                                String savedAddress = preferences.getString("last_hr_mac", "");
                                if (savedAddress == null) {
                                    savedAddress = "";
                                }
                                String storedName = preferences.getString("last_hr_name", "");
                                if (storedName != null) {
                                    savedName = storedName;
                                }
                                // Offer the last used heart rate monitor first
                                if (!TextTools.isBlankText(savedAddress)) {
                                    try {
                                        BluetoothDevice remoteDevice = adapter.getRemoteDevice(savedAddress);
                                        RuntimeSupport.checkNotNull(remoteDevice);
                                        devices.add(remoteDevice);
                                        // Labelled with the stored name, or with the address when
                                        // no name was stored. For example, a saved address with an
                                        // empty name shows the address itself.
                                        labels.add("\u2b50\u231a " + (TextTools.isBlankText(savedName) ? savedAddress : savedName)
                                                + " (\u0622\u062e\u0631 \u0633\u0627\u0639\u0629)");
                                    } catch (Exception e) {
                                    }
                                }
                                // The holder lets stopTask be built before the callback exists.
                                // stop() reads holder.value when called and does nothing while it
                                // is still null.
                                ObjectHolder holder = new ObjectHolder();
                                StopScanTask stopTask = new StopScanTask(mainActivity, holder, scanner);
                                // Lower-case name fragments that the callback looks for in the
                                // lower-cased device name. The entry with a trailing space matches
                                // only when a space follows those letters.
                                List keywords = RuntimeSupport.listOf(new String[]{"watch", "band", "polar", "garmin", "huawei",
                                        "amazfit", "coospo", "magene", "wahoo", "suunto", "coros", "hrm", "heart",
                                        "pulse", "kalenji", "mi ", "fit", "tickr", "whoop"});
                                holder.value = new BleScanResultCallback(devices, keywords, mainActivity, savedAddress, labels, listAdapter);
                                // Here this flag marks an active heart rate scan. StopScanTask
                                // only stops while it is true, and a failed start clears it so the
                                // stop is a no-op. A failed start is reported to the page, and the
                                // picker opens only when it holds the saved strap.
                                mainActivity.heartRateScanning = true;
                                try {
                                    scanner.startScan(null,
                                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), holder.value);
                                } catch (Exception e) {
                                    mainActivity.heartRateScanning = false;
                                    mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u062a\u0639\u0630\u0631 \u0628\u062f\u0621 \u0627\u0644\u0628\u062d\u062b \u2014 \u062a\u0623\u0643\u062f \u0645\u0646 \u0623\u0630\u0648\u0646\u0627\u062a \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b');");
                                    if (devices.isEmpty()) return;
                                }
                                // Wraps stopTask in a GattTask with code 2 and posts it 12000 ms
                                // out. The item click, the cancel button and the cancel listener
                                // receive this same stopTask. Because stop() clears
                                // heartRateScanning on its first effective call, later calls leave
                                // the scanner alone.
                                mainActivity.mainHandler.postDelayed(new GattTask(2, stopTask), 12000L);
                                // The dialog returned by show() is kept so the next run of code 4
                                // can dismiss it.
                                mainActivity.heartRateDialog = new AlertDialog.Builder(mainActivity)
                                        .setTitle("\u231a\u2764\ufe0f \u0627\u062e\u062a\u0631 \u0633\u0627\u0639\u0629 \u0630\u0643\u064a\u0629 \u0623\u0648 \u062d\u0632\u0627\u0645 \u0646\u0628\u0636")
                                        .setAdapter(listAdapter, new ScanDialogListener(stopTask, devices, mainActivity))
                                        .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", new DialogClickListener(3, stopTask))
                                        .setOnCancelListener(new DialogCancelListener(2, stopTask)).show();
                            }
                        } else {
                            mainActivity.evaluateJs("window.__onNativeBleError && window.__onNativeBleError('\u064a\u0631\u062c\u0649 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u0641\u064a \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b');");
                        }
                    }
                }
                return;
            }
            case 5:
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // TtsInitListener posts this code only when text-to-speech reports success, so on
                // that path onLaunchReady runs after a successful engine start.
                MainActivity.onLaunchReady(mainActivity);
                return;
            case 6:
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // Empty the queue first so no pending write runs against a connection being
                // closed. Clearing gattBusy makes a later timeout flush nothing.
                mainActivity.pendingWrites.clear();
                mainActivity.gattBusy = false;
                try {
                    // Each connection is released in its own try, so a failure on the treadmill
                    // connection does not keep the heart rate connection from being released. Both
                    // are disconnected before being closed.
                    BluetoothGatt treadmillGatt = mainActivity.bluetoothGatt;
                    if (treadmillGatt != null) {
                        treadmillGatt.disconnect();
                    }
                    BluetoothGatt treadmillGatt1 = mainActivity.bluetoothGatt;
                    if (treadmillGatt1 != null) {
                        treadmillGatt1.close();
                    }
                } catch (Exception e) {
                }
                // Nulled whether or not the calls above threw, so nothing later reuses a handle
                // that was being closed.
                mainActivity.bluetoothGatt = null;
                try {
                    BluetoothGatt heartRateGatt = mainActivity.heartRateGatt;
                    if (heartRateGatt != null) {
                        heartRateGatt.disconnect();
                    }
                    BluetoothGatt heartRateGatt1 = mainActivity.heartRateGatt;
                    if (heartRateGatt1 != null) {
                        heartRateGatt1.close();
                    }
                } catch (Exception e) {
                }
                mainActivity.heartRateGatt = null;
                // The stored characteristic is dropped along with the connections.
                mainActivity.controlCharacteristic = null;
                return;
            case 7: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.speakGreeting();
                return;
            }
            case 8:
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                try {
                    // The engine is a late-set field. If it was never set, the exception thrown
                    // here is swallowed and the stop is skipped. The throw after the check is
                    // never reached.
                    SwipeDetector handWaveEngine = mainActivity.handWaveEngine;
                    if (handWaveEngine == null) {
                        RuntimeSupport.throwUninitialized("handWaveEngine");
                        throw null;
                    }
                    handWaveEngine.release();
                } catch (Exception e) {
                }
                return;
            // Codes 9 and 12 both call startVosk; code 12 also runs setupVoiceControl after it.
            case 9: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.startVosk();
                return;
            }
            case 10:
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                MainActivity.setupVoiceControl(mainActivity);
                return;
            case 11:
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // Each step has its own try, so a failure while stopping speech still lets
                // setCommandWindow(false) run.
                try {
                    TextToSpeech textToSpeech = mainActivity.tts;
                    if (textToSpeech != null) {
                        textToSpeech.stop();
                    }
                } catch (Exception e) {
                }
                try {
                    // As in code 8, an unset engine makes the throw below fire inside the try, so
                    // the exception is swallowed.
                    VoskModelManager voiceCommandEngine = mainActivity.voskVoiceEngine;
                    if (voiceCommandEngine == null) {
                        RuntimeSupport.throwUninitialized("voskVoiceEngine");
                        throw null;
                    }
                    voiceCommandEngine.setCommandWindow(false);
                } catch (Exception e) {
                }
                return;
            case 12: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.startVosk();
                MainActivity.setupVoiceControl(mainActivity);
                return;
            }
            case 13: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // There is no try here. An unset voskVoiceEngine makes this throw leave run(), and
                // resumeListening is then not called.
                VoskModelManager voiceCommandEngine = mainActivity.voskVoiceEngine;
                if (voiceCommandEngine == null) {
                    RuntimeSupport.throwUninitialized("voskVoiceEngine");
                    throw null;
                }
                voiceCommandEngine.stopRecording();
                mainActivity.resumeListening();
                return;
            }
            case 14: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.resumeListening();
                return;
            }
            case 15: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // A new one-byte array is built on each run, so no earlier write shares it.
                byte[] command = {0};
                mainActivity.writeWithRetry(command, 1);
                return;
            }
            default: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                mainActivity.resumeListening();
                return;
            }
        }
    }
}
