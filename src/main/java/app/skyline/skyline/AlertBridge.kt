package app.skyline.skyline

import android.app.Activity
import android.content.Intent
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/** Dart's side of alerts: turning them on and off, and the data of a tapped alert. */
class AlertBridge(private val activity: Activity, messenger: BinaryMessenger) {
  private val channel = MethodChannel(messenger, "app.skyline/alerts")
  /** Kept until Dart takes it, so an alert that cold-starts the app is not lost before Dart listens. */
  private var pending: Map<String, Any?>? = null

  init {
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "enable" -> {
          AlertCredentials.save(activity, call.argument("baseUrl"), call.argument("token"))
          val intent = Intent(activity, AlertService::class.java)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent)
          else activity.startService(intent)
          result.success(true)
        }
        "disable" -> {
          AlertCredentials.clear(activity)
          activity.stopService(Intent(activity, AlertService::class.java))
          AlertNotifications.clear(activity)
          result.success(true)
        }
        "stopRing" -> {
          AlertNotifications.stopRing(activity, call.argument("callId"))
          result.success(true)
        }
        "takeAlert" -> {
          result.success(pending)
          pending = null
        }
        else -> result.notImplemented()
      }
    }
    capture(activity.intent)
  }

  fun capture(intent: Intent?) {
    val data = JSONObject(intent?.getStringExtra("skyline.alert") ?: return)
    val alert = data.keys().asSequence().associateWith { data.get(it) }
    pending = alert
    channel.invokeMethod("alert", alert)
  }
}
