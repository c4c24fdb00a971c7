package com.ixtator.ftms;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import app.core.ForegroundServiceHelper;

/**
 * Keeps the app in the foreground while MainActivity runs, so the treadmill link, the microphone
 * and the camera stay in use when the screen is off.
 */
public final class IxtaTorKeepAliveService extends Service {
  private static final String CHANNEL_ID = "ixtator_keep_alive";

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IxtaTor FTMS Pro", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("IxtaTor FTMS Pro")
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setOngoing(true)
      .build();
    // Each service type needs its runtime permission, so only the granted ones are asked for.
    int types = 0;
    if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    ForegroundServiceHelper.startForegroundCompat(this, notification, types);
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
