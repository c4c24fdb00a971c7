package app.core;

import android.bluetooth.BluetoothDevice;

import com.ixtator.ftms.MainActivity;

import app.core.a2;

/**
 * Runs one deferred action on the activity, chosen by opcode.
 */
public final class MainActivityTask implements Runnable {
    public final int opcode;
    public final MainActivity activity;
    public final Object payload;
    public final int attempt;

    public MainActivityTask(MainActivity mainActivity, Object payload, int attempt, int opcode) {
        this.opcode = opcode;
        this.activity = mainActivity;
        this.payload = payload;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        int opcode = this.opcode;
        int attempt = this.attempt;
        MainActivity mainActivity = this.activity;
        Object payload = this.payload;
        switch(opcode) {
            case 0: {
                a2.e("this$0", mainActivity);
                a2.e("$device", ((BluetoothDevice)payload));
                // Both connect opcodes retry with the count raised, e.g. attempt 2 connects with
                // 3.
                int nextAttempt = attempt + 1;
                mainActivity.connectGatt(((BluetoothDevice)payload), nextAttempt);
                return;
            }
            case 1: {
                a2.e("this$0", mainActivity);
                a2.e("$device", ((BluetoothDevice)payload));
                int nextAttempt = attempt + 1;
                mainActivity.connectGatt(((BluetoothDevice)payload), nextAttempt);
                return;
            }
            default: {
                a2.e("this$0", mainActivity);
                // Other opcodes expect a byte[] payload; the count goes down, e.g. 3 becomes 2.
                a2.e("$bytes", ((byte[])payload));
                mainActivity.writeWithRetry(((byte[])payload), attempt - 1);
            }
        }
    }
}
