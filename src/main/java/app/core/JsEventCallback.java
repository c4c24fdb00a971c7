/*
 * Turns a two-argument callback into a JavaScript call on the activity's page, picked by the mode
 * fixed at construction. Mode 0 reports a boolean ready flag and error text. Mode 1 reports a key
 * and a progress percentage. Any other mode reports a matched key and a number through sendEvent.
 * Each script first tests that the page function exists, so nothing runs if the page has not
 * defined it.
 */
package app.core;

import com.ixtator.ftms.MainActivity;

public final class JsEventCallback extends LambdaBase implements JsCallback {

    public final int mode;
    public final MainActivity activity;
    public JsEventCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }




    @Override
    public final UnitValue call(Object p1, Object p2) {
        UnitValue unitValue = UnitValue.INSTANCE;
        switch (this.mode) {
            case 0:
                final boolean ok = ((Boolean) p1).booleanValue();
                final String err = (String) p2;
                RuntimeSupport.checkNotNullParameter("err", err);
                // Single quotes are removed, not escaped, because err is spliced into a
                // single-quoted JS literal; for example "can't" becomes "cant".
                final String cleanErr = TextTools.replaceAll(err, "'", "");
                String jsCode = "window.__onNativeHandReady && window.__onNativeHandReady(" + ok + ", '" + cleanErr + "');";
                this.activity.evaluateJs(jsCode);
                return unitValue;
            case 1:
                String key = (String) p1;
                // p2 may be any Number and is truncated by intValue, so 42.9 is sent as 42.
                int percentage = ((Number) p2).intValue();
                sendEvent(key, percentage);
                return unitValue;
            default:
                String param = (String) p1;
                int param2 = ((Number) p2).intValue();
                sendEvent(param, param2);
                return unitValue;
        }
    }




    /**
     * This method branches on mode again, so the same call produces a different page function per
     * instance. Every mode other than 1 takes the default branch.
     */
    public final void sendEvent(String key, int percentage) {
        switch (this.mode) {
            case 1:
                RuntimeSupport.checkNotNullParameter("l", key);
                String jsCode = "window.__onVoskProgress && window.__onVoskProgress('" + key + "', " + percentage + ");";
                this.activity.evaluateJs(jsCode);
                return;
            default:
                final String cleanKey = key;
                RuntimeSupport.checkNotNullParameter("key", cleanKey);
                // The key is stripped of single quotes before it is placed inside the quoted JS
                // argument.
                final String safeKey = TextTools.replaceAll(cleanKey, "'", "");
                String jsCode2 = "window.__onVpMatched && window.__onVpMatched('" + safeKey + "', " + percentage + ");";
                this.activity.evaluateJs(jsCode2);
                return;
        }
    }

}
