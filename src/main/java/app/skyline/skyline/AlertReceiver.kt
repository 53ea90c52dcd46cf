package app.skyline.skyline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Silencing or dismissing a ringing call notification stops that call's ring. */
class AlertReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == "app.skyline.DISMISS_RING") {
      AlertNotifications.stopRing(context, intent.getStringExtra("callId"))
    }
  }
}
