package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.core.FileSaveBridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class FileExportTest extends AppTestBase {

  FileSaveBridge export() {
    return (FileSaveBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidFileExport");
  }

  @Test public void theTextIsSavedInDownloadsAndShared() throws Exception {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    assertEquals("ok:Downloads/IxtaTor/run_1_a.csv", export().saveAndShare("run 1/a.csv", " ", "time,speed\n0,5\u00e9\n"));

    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("run_1_a.csv", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("application/octet-stream", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Download/IxtaTor", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString(), saved.toString().replaceAll("/[0-9]+$", ""));
    try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
      assertEquals("time,speed\n0,5\u00e9\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test public void aRefusedInsertIsReported() {
    Robolectric.setupContentProvider(RefusingProvider.class, MediaStore.AUTHORITY);
    assertEquals("error:insert", export().saveAndShare("a.csv", "text/csv", "x"));
    Intent last = shadowOf(activity).getNextStartedActivity();
    assertFalse(last != null && Intent.ACTION_CHOOSER.equals(last.getAction()));
  }

  /** A media store that takes nothing. */
  public static class RefusingProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }
}
