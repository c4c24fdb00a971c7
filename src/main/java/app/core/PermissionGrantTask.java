/*
 * Answers a WebView PermissionRequest from the page, in one of two modes fixed by which
 * constructor was used. Mode 0 grants every requested resource if the app already holds camera
 * permission, and denies otherwise. Mode 1 grants directly unless video capture is requested
 * without camera permission. In that case it denies any request still parked on the activity,
 * parks this one, and asks the system for camera permission with request code 103. The answer to
 * the parked request is then left to whoever handles that permission result.
 */
package app.core;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.ixtator.ftms.MainActivity;


public final class PermissionGrantTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final PermissionRequest request;

    /**
     * Argument order alone picks the mode: activity first gives mode 0, request first gives mode
     * 1.
     */
    public PermissionGrantTask(MainActivity mainActivity, PermissionRequest permissionRequest) {
        this.mode = 0;
        this.activity = mainActivity;
        this.request = permissionRequest;
    }

    public PermissionGrantTask(PermissionRequest permissionRequest, MainActivity mainActivity) {
        this.mode = 1;
        this.request = permissionRequest;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        PermissionRequest permissionRequest = this.request;
        switch (this.mode) {
            case 0: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                // A failure in grant or deny is ignored, which leaves the request unanswered.
                try {
                    if (mainActivity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        permissionRequest.grant(permissionRequest.getResources());
                    } else {
                        permissionRequest.deny();
                    }
                } catch (Exception e) {
                }
                return;
            }
            default: {
                RuntimeSupport.checkNotNullParameter("this$0", mainActivity);
                try {
                    String[] resources = permissionRequest.getResources();
                    RuntimeSupport.checkNotNullWithSuffix("getResources(...)", resources);
                    // Camera access from the page needs the app's camera permission first
                    if (UtilsKt.contains(resources, "android.webkit.resource.VIDEO_CAPTURE")
                            && mainActivity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                        try {
                            // Only one request can be parked, so an older one is denied before it
                            // is replaced rather than left unanswered.
                            PermissionRequest pending = mainActivity.pendingPermissionRequest;
                            if (pending != null) {
                                pending.deny();
                            }
                        } catch (Exception e) {
                        }
                        mainActivity.pendingPermissionRequest = permissionRequest;
                        mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 103);
                    } else {
                        permissionRequest.grant(permissionRequest.getResources());
                    }
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}
