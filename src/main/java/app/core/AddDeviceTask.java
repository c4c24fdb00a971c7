/*
 * Runnable that adds a scanned Bluetooth device and its label to parallel device and label lists
 * when no listed device has the same address, then refreshes the adapter. With first set both go
 * to index 0, otherwise to the end, so the two lists stay aligned index for index.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.List;

public final class AddDeviceTask implements Runnable {
    public final String address;
    public final ArrayAdapter listAdapter;
    public final BluetoothDevice device;
    public final String display;
    public final boolean first;
    public final List devices;
    public final List labels;

    public AddDeviceTask(List devices, boolean first, BluetoothDevice device, List labels, String display, ArrayAdapter listAdapter, String address) {
        this.devices = devices;
        this.first = first;
        this.device = device;
        this.labels = labels;
        this.display = display;
        this.listAdapter = listAdapter;
        this.address = address;
    }

    @Override
    public final void run() {
        boolean found = false;
        List devices = this.devices;
        BluetoothDevice device = this.device;
        List labels = this.labels;
        String display = this.display;
        ArrayAdapter listAdapter = this.listAdapter;
        String address = this.address;
        // An address that is already present makes the whole run a no-op, including the adapter
        // refresh.
        if (!devices.isEmpty()) {
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                if (RuntimeSupport.areEqual(((BluetoothDevice) it.next()).getAddress(), address)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            if (this.first) {
                // Each new first entry pushes earlier ones down, so the newest lands on top.
                devices.add(0, device);
                labels.add(0, display);
            } else {
                devices.add(device);
                labels.add(display);
            }
            listAdapter.notifyDataSetChanged();
        }
    }
}
