/*
 * Forwards progress to the page as a call to window.__onVoskProgress, which is skipped if the page
 * lacks that function. For example, ("en", 42) runs window.__onVoskProgress('en', 42). The method
 * always returns UnitValue.INSTANCE.
 */
package com.ixtator.ftms;


import app.core.JsCallback;
import app.core.LambdaBase;
import app.core.RuntimeSupport;
import app.core.UnitValue;

public final class VoskProgressCallback extends LambdaBase implements JsCallback {
    public final MainActivity activity;

    public VoskProgressCallback(MainActivity mainActivity) {
        super(2);
        this.activity = mainActivity;
    }

    @Override
    public final UnitValue call(Object obj, Object obj2) {
        String str = (String) obj;
        // The second argument must be a Number, and intValue truncates it, so 42.7 becomes 42.
        int i = ((Number) obj2).intValue();
        RuntimeSupport.checkNotNullParameter("l", str);
        String str2 = "window.__onVoskProgress && window.__onVoskProgress('" + str + "', " + i + ");";
        this.activity.evaluateJs(str2);
        return UnitValue.INSTANCE;
    }
}
