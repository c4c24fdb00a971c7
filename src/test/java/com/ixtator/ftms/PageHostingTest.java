/*
 * Drives the activity's WebView clients under Robolectric and checks how the app hosts its page.
 * Page alerts and confirms become native dialogs whose answers flow back through a JsResult. A
 * page request for the camera waits on the app's own camera permission, and file choosers return
 * the picked file. Outside links leave the WebView, and back presses and lifecycle steps reach the
 * page. Each test fetches the clients from the WebView's shadow, calls them as the WebView would,
 * then reads the dialogs, started intents or recorded scripts the activity left behind.
 */
package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PageHostingTest extends AppTestBase {
  /**
   * Holds the results that reach the receiver of each JsResult made by result(); dialogRules
   * expects it to stay empty while its results are cancelled, so only confirmations show up here.
   */
  final List<Boolean> answers = new ArrayList<>();

  JsResult result() {
    return new JsResult(r -> answers.add(r.getResult()));
  }

  /**
   * The WebChromeClient the activity installed, read back from the WebView's shadow, so each call
   * below goes straight to the app's handlers.
   */
  WebChromeClient chrome() {
    return shadowOf(activity.webView).getWebChromeClient();
  }

  /** A page's request for device resources, remembering how it was answered. */
  static class PageRequest extends PermissionRequest {
    final String[] resources;
    String answer;
    PageRequest(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
    @Override public String[] getResources() { return resources; }
    /**
     * Only the number of granted resources is recorded, so "granted 2" means both requested
     * resources were passed back.
     */
    @Override public void grant(String[] granted) { answer = "granted " + granted.length; }
    @Override public void deny() { answer = "denied"; }
  }

  @Test public void anAlertIsShownNativelyAndAnswered() {
    // onJsAlert returning true tells the WebView that the app shows the dialog itself and will
    // settle the result.
    assertTrue(chrome().onJsAlert(activity.webView, "https://appassets.androidplatform.net/", "Séance terminée", result()));
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The dialog carries the app's name as its title and the page's message unchanged, accented
    // characters included.
    assertEquals("IxtaTor FTMS Pro", shadowOf(dialog).getTitle().toString());
    assertEquals("Séance terminée", shadowOf(dialog).getMessage().toString());
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Clicking OK confirms the JsResult once the looper runs, so the receiver records a single
    // true.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals(List.of(true), answers);
  }

  @Test public void dialogRules() {
    JsResult confirm = result();
    chrome().onJsConfirm(activity.webView, "", "\u0647\u0644 \u062a\u0631\u064a\u062f \u0627\u0644\u062a\u0648\u0642\u0641\u061f", confirm);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("\u0646\u0639\u0645", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());  // Arabic buttons
    // Dismissing without a button must cancel the JsResult rather than answer it, which the shadow
    // records and the answer list does not.
    dialog.cancel();  // dismissed: cancelled
    idle(0);
    assertTrue(shadowOf(confirm).wasCancelled());

    // Clears the shadow's latest dialog, so the null check below can pass only if no new dialog is
    // shown.
    ShadowDialog.reset();
    // Once the activity is finishing, a page alert must not open a dialog on it; the result is
    // cancelled at once so the page is not left waiting.
    activity.finish();
    JsResult late = result();
    chrome().onJsAlert(activity.webView, "", "late", late);
    assertNull(ShadowAlertDialog.getLatestDialog());
    assertTrue(shadowOf(late).wasCancelled());
    assertTrue(answers.isEmpty());
  }

  @Test public void theCameraIsGrantedToThePageOnlyWithTheAppsPermission() {
    answerPermissions(false);  // the launch dialog
    PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // A request for the microphone alone is granted on the spot, with its single resource.
    chrome().onPermissionRequest(microphone);
    assertEquals("granted 1", microphone.answer);

    PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(camera);
    // A request that includes video stays unanswered while the app asks the system for CAMERA,
    // using request code 103.
    assertNull(camera.answer);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(103, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
    // Once the app holds CAMERA and the looper runs, the waiting request is granted in full, both
    // resources.
    answerPermissions(true);
    idle(0);
    assertEquals("granted 2", camera.answer);

    // A newer camera request replaces one still waiting, which is denied.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    PageRequest older = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(older);
    assertNull(older.answer);
    // The older request is held while CAMERA is being asked for; it is denied as soon as the
    // second one arrives, not when a permission answer comes.
    chrome().onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals("denied", older.answer);
  }

  @Test public void theFilePickerReturnsThePickedFile() {
    List<Object> picked = new ArrayList<>();
    // A second chooser call while one is pending ends the first with null, so only the newest
    // callback waits for the activity result.
    chrome().onShowFileChooser(activity.webView, value -> picked.add(value), null);
    chrome().onShowFileChooser(activity.webView, value -> picked.add(value == null ? "none" : ((Uri[]) value)[0]), null);
    assertEquals(1, picked.size());  // the older request got nothing
    assertNull(picked.get(0));
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2027, chooser.requestCode);
    // The activity starts a chooser with request code 2027 whose wrapped intent, in EXTRA_INTENT,
    // is a GET_CONTENT request.
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    Uri file = Uri.parse("content://downloads/run.csv");
    // An OK result whose data is one Uri reaches the newest callback as a one-element Uri array;
    // its lambda keeps the first element.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, picked.get(1));
  }

  @Test public void linksBackAndLifecycle() {
    // A tel: link is handed to the system as a VIEW intent, and true tells the WebView not to load
    // it.
    assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, LaunchTest.get("tel:+33123456789")));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals("tel:+33123456789", dial.getDataString());
    // A page on the app's own asset host stays in the WebView, so the method returns false.
    assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, LaunchTest.get("https://appassets.androidplatform.net/assets/help.html")));

    // With history, back navigates the WebView and leaves the activity running; without it, back
    // finishes the activity.
    shadowOf(activity.webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(activity.webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    // Pausing and stopping run the page's background pause script; the count covers every script
    // recorded so far.
    controller.pause().stop();
    assertEquals(2, scripts().stream().filter(s -> s.contains("srPauseYouTubeForBackground()")).count());
    // Starting and resuming again run the silent trial refresh script, counted the same way.
    controller.start().resume();
    assertEquals(2, scripts().stream().filter(s -> s.contains("srRefreshTrialSilent()")).count());
  }
}
