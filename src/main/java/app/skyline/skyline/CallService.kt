/*
 * Promotes the service to the foreground for the length of a call, with an ongoing low-importance
 * notification (id 41) that reopens MainActivity. It declares microphone use, plus camera when the
 * start intent carries video true. If promotion fails, it logs and stops itself.
 */
package app.skyline.skyline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class CallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      val manager = getSystemService(NotificationManager::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel("skyline_calls", "Active calls", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("skyline_messages", "Messages and invitations", NotificationManager.IMPORTANCE_HIGH))
      }
      val open = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "skyline_calls") else Notification.Builder(this))
        .setContentTitle("Skyline call in progress")
        .setContentText("Tap to return to your call")
        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setOngoing(true)
        .setContentIntent(open)
        .build()
      // Typed startForeground exists from Android 10, but the microphone and camera types are
      // added only from Android 11, so on Android 10 the type passed is 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        var types = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Camera is declared only for video calls; a missing extra or a null intent counts as
          // audio only.
          if (intent?.getBooleanExtra("video", false) == true) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          }
          types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        startForeground(41, notification, types)
      } else {
        startForeground(41, notification)
      }
      // Not sticky, so the system does not recreate this service after killing it.
      return START_NOT_STICKY
    } catch (error: RuntimeException) {
      // Promotion can throw a RuntimeException, for example when a foreground start is not allowed
      // at that moment; the service then stops instead of running in the background.
      Log.w("SkylineCallService", "Unable to promote the call service", error)
      stopSelf()
      return START_NOT_STICKY
    }
  }
}
