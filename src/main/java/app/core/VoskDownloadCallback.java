package app.core;

import com.ixtator.ftms.MainActivity;

public final class VoskDownloadCallback extends LambdaBase implements DownloadDoneCallback {

    public final MainActivity activity;
    public VoskDownloadCallback(MainActivity activity) {
        this.activity = activity;
    }




    @Override
    public final void onDone(final String m, final Boolean ok, final String err) {
        // Only err has its quotes stripped, and its backslashes and line breaks escaped, before it
        // goes into the JS literal.
        String jsCode = "window.__onVoskDownloadDone && window.__onVoskDownloadDone('" + m + "', " + ok.booleanValue() + ", '"
                + TextTools.replaceAll(err, "'", "").replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "');";
        this.activity.evaluateJs(jsCode);
        // The follow-up task is posted to the main thread only after a successful download while
        // speech listening is on.
        if (ok.booleanValue()) {
            if (this.activity.speechListening) {
                this.activity.mainHandler.post(new ActivityActionTask(this.activity, 16));
            }
        }
    }

}
