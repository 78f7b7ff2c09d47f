/*
 * Foreground service that keeps a voice call alive: each start posts an ongoing low-importance
 * notification whose tap reopens the app and whose hang-up action sends a STOP intent back to this
 * same service. The static active flag is set after the service goes foreground and cleared on
 * destroy, which also stops TRTC local audio and leaves the room.
 */
package com.velrovo.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.tencent.trtc.TRTCCloud

class ChatAudioService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The hang-up action arrives here; removing the notification and calling stopSelf leads to
    // onDestroy, which leaves the room.
    if (intent?.action == "STOP") {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    // Runs on every start; calling it again with the same channel ID does not create a second
    // channel.
    val channel = NotificationChannel("velrovo_calls", "语音通话", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    val launch =
      packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
    val tap =
      PendingIntent.getActivity(
        this,
        73,
        launch,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    val stop =
      PendingIntent.getService(
        this,
        74,
        Intent(this, ChatAudioService::class.java).setAction("STOP"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    val note =
      Notification.Builder(this, "velrovo_calls")
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("语音通话进行中")
        .setContentText("点击返回通话")
        .setContentIntent(tap)
        .setOngoing(true)
        .addAction(Notification.Action.Builder(null, "挂断", stop).build())
        .build()
    // From Android Q on, the overload that takes a service type is used to declare microphone use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(731, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else startForeground(731, note)
    active = true
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    active = false
    TRTCCloud.sharedInstance(this).stopLocalAudio()
    TRTCCloud.sharedInstance(this).exitRoom()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    @Volatile var active = false
  }
}
