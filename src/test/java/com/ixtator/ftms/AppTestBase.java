package com.ixtator.ftms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Launches MainActivity under Robolectric and reads what the page is told. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  protected void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** Answers the open permission dialog as the user would: everything allowed, or refused. */
  protected void answerPermissions(boolean allow) {
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    if (allow) grant(names);
    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Runs what is due on the main thread, after moving the clock on by ms. */
  protected void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  protected List<String> scripts() {
    RecordingWebView web = Shadow.extract(activity.webView);
    synchronized (web.scripts) {
      return new ArrayList<>(web.scripts);
    }
  }

  /** The scripts the page got that call the given hook. */
  protected List<String> calls(String hook) {
    List<String> out = new ArrayList<>();
    for (String s : scripts()) if (s.contains("window." + hook + "(")) out.add(s.substring(s.indexOf("window." + hook + "(") + 7));
    return out;
  }

  protected String lastCall(String hook) {
    List<String> all = calls(hook);
    return all.isEmpty() ? null : all.get(all.size() - 1);
  }

  /** Lets other threads work, running the main thread's tasks, until the condition holds. */
  protected void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }
}
