package app.skyline.skyline

import android.content.Context
import org.json.JSONObject

/** The alert server's base URL and token, kept as JSON text in the app's preferences. */
object AlertCredentials {
  private const val KEY = "alert_credentials"

  private fun preferences(context: Context) =
    context.getSharedPreferences("skyline_alerts", Context.MODE_PRIVATE)

  fun read(context: Context): JSONObject? =
    preferences(context).getString(KEY, null)?.let { JSONObject(it) }

  fun save(context: Context, baseUrl: String?, token: String?) {
    val credential = JSONObject().put("baseUrl", baseUrl).put("token", token).put("enabled", true)
    preferences(context).edit().putString(KEY, credential.toString()).apply()
  }

  fun clear(context: Context) {
    preferences(context).edit().remove(KEY).apply()
  }
}
