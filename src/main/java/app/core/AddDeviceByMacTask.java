/*
 * Runnable that adds one scanned Bluetooth device and its label to parallel device and label
 * lists, unless a listed device already has the same address, and then asks the adapter to redraw.
 * When first is set and the list is not empty, the entry goes near the top: after the remembered
 * device if lastMac is not blank, otherwise at index 0. In any other case it is appended. The
 * lists and adapter are shared references that run changes in place.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.List;

public final class AddDeviceByMacTask implements Runnable {
    public final String address;
    public final ArrayAdapter listAdapter;
    public final BluetoothDevice device;
    public final String display;
    public final boolean first;
    public final List devices;
    public final List labels;
    public final String lastMac;

    public AddDeviceByMacTask(List devices, boolean first, String lastMac, BluetoothDevice device, List labels, String display, ArrayAdapter listAdapter, String address) {
        this.devices = devices;
        this.first = first;
        this.lastMac = lastMac;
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
        String lastMac = this.lastMac;
        BluetoothDevice device = this.device;
        List labels = this.labels;
        String display = this.display;
        ArrayAdapter listAdapter = this.listAdapter;
        String address = this.address;
        // Duplicates are matched by address only, so a repeated result for a known device changes
        // nothing and skips the redraw.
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
            if (this.first && devices.size() > 0) {
                // Keep the remembered device at the top when there is one
                int position = !TextTools.isBlankText(lastMac) ? 1 : 0;
                // Both indexes are clamped to their list's size, e.g. with lastMac set and one
                // entry, min(1, 1) = 1 appends after it; the two lists must stay the same length
                // to remain aligned.
                devices.add(Math.min(position, devices.size()), device);
                labels.add(Math.min(position, labels.size()), display);
            } else {
                devices.add(device);
                labels.add(display);
            }
            listAdapter.notifyDataSetChanged();
        }
    }
}
