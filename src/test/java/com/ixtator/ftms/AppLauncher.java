package com.ixtator.ftms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host (Robolectric): MainActivity through create, start and resume, the
 * permissions allowed as a user would, and prints what came up. Run by the README's start command.
 */
public class AppLauncher extends AppTestBase {
  @Test public void startApp() {
    ShadowWebView web = shadowOf(activity.webView);
    System.out.println("page loaded: " + web.getLastLoadedUrl());
    for (String name : Arrays.asList("AndroidBle", "AndroidFileExport", "AndroidSpeech", "AndroidTts",
        "AndroidVoiceprint", "AndroidProximity", "AndroidVosk", "AndroidHandWave")) {
      System.out.println("bridge " + name + ": " + web.getJavascriptInterface(name).getClass().getSimpleName());
    }
    System.out.println("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    answerPermissions(true);
    Application app = RuntimeEnvironment.getApplication();
    Intent started = shadowOf(app).getNextStartedService();
    IxtaTorKeepAliveService service = Robolectric.buildService(IxtaTorKeepAliveService.class, started).create().startCommand(0, 1).get();
    System.out.println("service started: " + started.getComponent().getShortClassName() + ", foreground notification "
        + shadowOf(service).getLastForegroundNotificationId() + " \"" + shadowOf(service).getLastForegroundNotification().extras.getString("android.title") + "\"");
  }
}
