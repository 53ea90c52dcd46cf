/*
 * Builds and posts the app's notifications from JSON alert packets, and cancels them again.
 * receive drops any packet whose key it has already seen. Call packets become a single insistent
 * ringing notification with id 43, and message packets become one notification per conversation.
 * The ringing state (ringing, stop) and the seen set are shared between calls and guarded by the
 * object's lock. The auto-stop timer runs on the main looper. receive calls channels itself on
 * every packet, so channels exist before anything is posted on Android 8 and later.
 */
package app.skyline.skyline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object AlertNotifications {
  /**
   * Channel ids; once a channel exists on the device, its sound and importance can no longer be
   * changed by the app, so the settings below only apply to an id that does not exist yet.
   */
  const val DELIVERY = "skyline_delivery_v1"
  const val MESSAGES = "skyline_messages_v2"
  const val INCOMING = "skyline_incoming_v1"
  /**
   * Main-looper handler that runs the auto-stop of a ringing call; stop holds the pending callback
   * so stopRing can remove it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Keys of alerts already handled, kept in insertion order so the oldest can be evicted once the
   * set grows past 2048 entries.
   */
  private val seen = LinkedHashSet<String>()
  private var stop: Runnable? = null
  /**
   * callId of the call currently ringing, or null; stopRing with an id acts only when it matches
   * this.
   */
  private var ringing: String? = null

  fun channels(context: Context) {
    // Channels exist only from Android 8 (API 26); before that, sound and vibration are set on
    // each notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel(
      DELIVERY,
      "Background connection",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Keeps this self-hosted app ready for calls and messages"
      // Silent and low importance because AlertService re-posts this notification whenever the
      // connection state changes.
      setSound(null, null)
      setShowBadge(false)
    })
    manager.createNotificationChannel(NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "New Skyline messages"
      enableVibration(true)
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
      )
    })
    manager.createNotificationChannel(NotificationChannel(INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Ringing for incoming voice and video calls"
      enableVibration(true)
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
      )
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    })
  }

  private fun builder(context: Context, channel: String): Notification.Builder {
    // The channel constructor is required from Android 8; older versions have no channels.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel) else Notification.Builder(context)
    return builder.setSmallIcon(R.drawable.ic_notification).setColor(0xFF64E1B6.toInt())
  }

  /**
   * Builds the tap action that opens MainActivity; CLEAR_TOP with SINGLE_TOP reuses an existing
   * instance at the top instead of stacking a new one, and packet data rides along as a JSON
   * string in the skyline.alert extra.
   */
  fun open(context: Context, data: JSONObject? = null): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    data?.let { intent.putExtra("skyline.alert", it.toString()) }
    // One pending intent per call or conversation, so their extras do not overwrite each other.
    // Without either it is the "test" conversation, as for its notification, and not 0 (connection).
    val request = data?.let { it.optString("callId").ifEmpty { it.optString("conversationId", "test") }.hashCode() } ?: 0
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code, so the newest packet for that call or conversation wins.
    return PendingIntent.getActivity(
      context,
      request,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * setOnlyAlertOnce keeps re-posts under the same id from alerting again when only the connected
   * or reconnecting text changes.
   */
  fun connection(context: Context, connected: Boolean): Notification =
    builder(context, DELIVERY)
      .setContentTitle("Skyline is ready for calls")
      .setContentText(if (connected) "Listening for calls and messages" else "Reconnecting to your server…")
      .setContentIntent(open(context))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .build()

  /**
   * call.cancel is handled before deduplication, so a cancel always reaches stopRing. Every other
   * packet is keyed by callId, or by messageId falling back to the packet id.
   */
  @Synchronized
  fun receive(context: Context, packet: JSONObject) {
    channels(context)
    val data = packet.optJSONObject("data") ?: return
    val type = packet.optString("type")
    if (type == "call.cancel") { stopRing(context, data.optString("callId")); return }
    val key = when (type) {
      "call" -> "call:${data.optString("callId")}"
      else -> "message:${data.optString("messageId", packet.optString("id"))}"
    }
    // The key is recorded before any validity check, so a call that arrives expired, without a
    // callId, or with an unknown type still blocks redelivery of that key.
    if (!seen.add(key)) return
    // Bounds memory: when a 2049th key is added, the first one inserted is evicted.
    if (seen.size > 2048) seen.remove(seen.first())
    if (type == "call") {
      val callId = data.optString("callId")
      // expiresAt must be a UTC timestamp with milliseconds in exactly this pattern; a missing or
      // differently formatted value drops the call.
      val expiresAt = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }.parse(data.getString("expiresAt"))!!.time
      } catch (_: Exception) { return }
      // Rings for at most 45 seconds. An expiry 60 s away gives 45000 ms, one 10 s away gives
      // 10000 ms, and a past expiry gives a negative value that returns below.
      val remaining = (expiresAt - System.currentTimeMillis()).coerceAtMost(45_000)
      if (remaining <= 0 || callId.isEmpty()) return
      // Only one call rings at a time; a new call cancels the previous notification and its timer.
      stopRing(context)
      ringing = callId
      // Both the delete intent and the Silence action broadcast DISMISS_RING with this callId; the
      // per-call request code keeps two calls from sharing extras.
      val dismiss = PendingIntent.getBroadcast(
        context,
        callId.hashCode(),
        Intent(context, AlertReceiver::class.java)
          .setAction("app.skyline.DISMISS_RING")
          .putExtra("callId", callId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val incoming = builder(context, INCOMING)
        .setContentTitle(packet.optString("title", "Skyline"))
        .setContentText(packet.optString("body", "Incoming call"))
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setPriority(Notification.PRIORITY_MAX)
        .setContentIntent(open(context, data))
        .setDeleteIntent(dismiss)
        .addAction(Notification.Action.Builder(null, "Open call", open(context, data)).build())
        .addAction(Notification.Action.Builder(null, "Silence", dismiss).build())
        .setAutoCancel(false)
      // From Android 8 the system removes the notification after remaining ms; before that there
      // is no channel, so the ringtone is set on the notification itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) incoming.setTimeoutAfter(remaining)
      else incoming.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
      )
      val notification = incoming.build()
      // Keep ringing until the call is answered, silenced or expires
      notification.flags = notification.flags or Notification.FLAG_INSISTENT
      // A fixed id, so a later call replaces this notification and stopRing can cancel it without
      // knowing which call it was.
      context.getSystemService(NotificationManager::class.java).notify(43, notification)
      // The timer works on every Android version and also clears ringing; it carries callId, so it
      // does nothing if a newer call is ringing by then.
      val callback = Runnable { stopRing(context, callId) }
      stop = callback
      handler.postDelayed(callback, remaining)
      return
    }
    if (type != "message" && type != "test") return
    val conversation = data.optString("conversationId", "test")
    val manager = context.getSystemService(NotificationManager::class.java)
    val message = builder(context, MESSAGES)
      .setContentTitle(packet.optString("title", "Skyline"))
      .setContentText(packet.optString("body", "You have a new message."))
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setPriority(Notification.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(open(context, data))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      message.setDefaults(Notification.DEFAULT_ALL)
    }
    // Tag plus the conversation's hash as id: a new message in the same conversation replaces the
    // previous notification, and clear finds them all by tag.
    manager.notify("skyline.message", conversation.hashCode(), message.build())
  }

  /**
   * Without an id, stops whatever is ringing; with an id, stops only that call, so a late cancel
   * or timer for an old call leaves a newer one ringing.
   */
  @Synchronized
  fun stopRing(context: Context, id: String? = null) {
    if (id != null && ringing != id) return
    stop?.let(handler::removeCallbacks)
    stop = null
    ringing = null
    context.getSystemService(NotificationManager::class.java).cancel(43)
  }

  /**
   * Used when a session ends: stops ringing, removes message notifications and the id 42
   * connection notification, and forgets seen keys so the same alerts can be shown again.
   */
  fun clear(context: Context) {
    stopRing(context)
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.activeNotifications
      .filter { it.tag == "skyline.message" || it.id == 42 }
      .forEach { manager.cancel(it.tag, it.id) }
    // Locks the object, the same lock that @Synchronized takes for receive and stopRing.
    synchronized(this) { seen.clear() }
  }
}
