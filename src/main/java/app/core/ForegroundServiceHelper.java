/*
 * Moves the given service to the foreground with notification id 1001 and the given foreground
 * service type, using the three-argument startForeground.
 */
package app.core;

import android.app.Notification;

import com.ixtator.ftms.IxtaTorKeepAliveService;

public abstract class ForegroundServiceHelper {
    public static void startForegroundCompat(IxtaTorKeepAliveService ixtaTorKeepAliveService, Notification notification, int i) {
        ixtaTorKeepAliveService.startForeground(1001, notification, i);
    }
}
