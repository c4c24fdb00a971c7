package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixtator.stubs.TrialServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LicenceTest extends AppTestBase {

  MainActivity.AndroidBleBridge ble() {
    return (MainActivity.AndroidBleBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBle");
  }

  @Test public void theTrialServerRefusesAndThePageIsTold() throws Exception {
    String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString("com.ixtator.ftms.TRIAL_SERVER_URL");
    try (TrialServerStub server = new TrialServerStub(Uri.parse(url).getPort())) {
      ble().refreshTrialStatus();
      await(() -> lastCall("onIxtaTorTrialUpdate") != null);
    }
    String call = lastCall("onIxtaTorTrialUpdate");
    JSONObject status = new JSONObject(new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]").getString(0));
    assertEquals("need_internet", status.getString("state"));
    assertEquals("HTTP 403", status.getString("serverError"));
    assertTrue(status.getBoolean("offlineError"));
    assertFalse(status.getBoolean("activated"));
  }

  @Test public void licenceTrialVersionAndLinkRules() throws Exception {
    MainActivity.AndroidBleBridge ble = ble();
    // A wrong or empty key is refused and nothing is stored.
    assertFalse(ble.activateLicense("PRO-0000-0000"));
    assertFalse(ble.activateLicense(" "));
    assertFalse(ble.isLicensed());
    assertFalse(activity.getSharedPreferences("sr_license_v1", 0).contains("key"));

    // Without a stored trial the state is need_internet.
    JSONObject status = new JSONObject(ble.getTrialStatusJson());
    assertEquals("need_internet", status.getString("state"));
    assertEquals(0L, status.getLong("remainingMs"));
    assertEquals(72, status.getInt("trialHours"));
    assertTrue(ble.getDeviceId().matches("SR-[0-9A-F]{4}-[0-9A-F]{4}"));
    assertEquals(ble.getDeviceId(), status.getString("deviceId"));

    assertEquals("11.2.31", ble.getAppVersionName());
    assertEquals(158, ble.getAppVersionCode());

    ble.openExternalUrl("https://example.org/help");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/help", opened.getDataString());
  }
}
