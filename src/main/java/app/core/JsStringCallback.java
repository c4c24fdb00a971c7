/*
 * Serves two unrelated uses chosen by mode. Modes 0 and 1 forward a string to the activity's page
 * as an event through sendEvent, and return the shared UnitValue. Any other mode treats the second
 * constructor argument as a CountedCollection and renders one element as text.
 */
package app.core;

import com.ixtator.ftms.MainActivity;

public final class JsStringCallback extends LambdaBase implements Transformer {

    public final int mode;
    public final Object activity;
    public JsStringCallback(int mode, Object activity) {
        this.mode = mode;
        this.activity = activity;
    }




    @Override
    public final Object transform(Object p1) {
        UnitValue unitValue = UnitValue.INSTANCE;
        switch (this.mode) {
            case 0:
                sendEvent((String) p1);
                return unitValue;
            case 1:
                sendEvent((String) p1);
                return unitValue;
            default:
                // Only in this mode is the stored object a CountedCollection; a cast fails if it
                // is the activity. An element that is the collection itself prints as "(this
                // Collection)", so a self-containing collection does not recurse when printed.
                final CountedCollection thisColl = (CountedCollection) this.activity;
                return p1 == thisColl ? "(this Collection)" : String.valueOf(p1);
        }
    }

    public final void sendEvent(String p1) {
        switch (this.mode) {
            case 0:
                String ev = p1;
                RuntimeSupport.checkNotNullParameter("ev", ev);
                // Quotes are removed because the value is placed inside a single-quoted JS string.
                final String safe = TextTools.replaceAll(ev, "'", "");
                ((MainActivity) this.activity).evaluateJs("window.__onNativeHandWave && window.__onNativeHandWave('" + safe + "');");
                return;
            default:
                String code = p1;
                RuntimeSupport.checkNotNullParameter("code", code);
                final String safeCode = TextTools.replaceAll(code, "'", "");
                ((MainActivity) this.activity).evaluateJs("window.__onVpError && window.__onVpError('" + safeCode + "');");
                return;
        }
    }

}
