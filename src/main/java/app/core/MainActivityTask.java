/*
 * Carries one MainActivity retry step, chosen by opcode, to run later as a Runnable. Opcodes 0 and
 * 1 call connectGatt with a BluetoothDevice payload, and every other opcode calls writeWithRetry
 * with a byte-array payload.
 */
package app.core;

import android.bluetooth.BluetoothDevice;

import com.ixtator.ftms.MainActivity;


public final class MainActivityTask implements Runnable {
    public final int opcode;
    public final MainActivity activity;
    /**
     * Its type follows the opcode: a BluetoothDevice for 0 and 1, a byte array otherwise. A
     * mismatch fails with ClassCastException.
     */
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
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                RuntimeSupport.checkNotNullParameter("$device", ((BluetoothDevice)payload));
                // Connection attempts count up: a task built with attempt 2 reconnects with 3.
                int nextAttempt = attempt + 1;
                mainActivity.connectGatt(((BluetoothDevice)payload), nextAttempt);
                return;
            }
            case 1: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                RuntimeSupport.checkNotNullParameter("$device", ((BluetoothDevice)payload));
                int nextAttempt = attempt + 1;
                mainActivity.connectGatt(((BluetoothDevice)payload), nextAttempt);
                return;
            }
            default: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                RuntimeSupport.checkNotNullParameter("$bytes", ((byte[])payload));
                // Writes count down instead: attempt 3 becomes 2 in the retry call.
                mainActivity.writeWithRetry(((byte[])payload), attempt - 1);
            }
        }
    }
}
