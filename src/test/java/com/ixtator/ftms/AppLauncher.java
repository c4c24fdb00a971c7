package com.ixtator.ftms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host (Robolectric): MainActivity through create, start and resume, the
 * permissions granted as a user would, and prints what came up. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test public void launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    ShadowWebView web = shadowOf((WebView) activity.webView);
    System.out.println("page loaded: " + web.getLastLoadedUrl());
    for (String name : Arrays.asList("AndroidBle", "AndroidFileExport", "AndroidSpeech", "AndroidTts",
        "AndroidVoiceprint", "AndroidProximity", "AndroidVosk", "AndroidHandWave")) {
      System.out.println("bridge " + name + ": " + web.getJavascriptInterface(name).getClass().getSimpleName());
    }
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    System.out.println("permissions asked: " + Arrays.toString(asked.requestedPermissions));
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    Intent started = shadowOf(app).getNextStartedService();
    IxtaTorKeepAliveService service = Robolectric.buildService(IxtaTorKeepAliveService.class, started).create().startCommand(0, 1).get();
    System.out.println("service started: " + started.getComponent().getShortClassName() + ", foreground notification "
        + shadowOf(service).getLastForegroundNotificationId() + " \"" + shadowOf(service).getLastForegroundNotification().extras.getString("android.title") + "\"");
  }
}
