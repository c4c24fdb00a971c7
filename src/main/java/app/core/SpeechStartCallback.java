/*
 * Callback that, when fired, tells the activity's page that native speech input has started; it
 * sends no arguments.
 */
package app.core;

import com.ixtator.ftms.MainActivity;

public final class SpeechStartCallback extends LambdaBase implements StopCallback {

    public final MainActivity activity;
    public SpeechStartCallback(MainActivity activity) {
        this.activity = activity;
    }




    @Override
    public final void stop() {
        this.activity.evaluateJs("window.__onNativeSpeechStart && window.__onNativeSpeechStart();");
    }

}
