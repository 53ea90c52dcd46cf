/*
 * Runs a foreground service that keeps one WebSocket open to the server's alert stream and hands
 * each packet to AlertNotifications. Every state change runs on the main handler: listener
 * callbacks and network events are posted there. Each socket is tied to the generation in which it
 * was opened, so callbacks from a replaced socket are ignored. Failures reconnect with backoff,
 * while an auth rejection ends the session and stops the service.
 */
package app.skyline.skyline

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class AlertService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * pingInterval keeps the idle socket alive and detects dead links; readTimeout 0 disables the
   * read timeout so a quiet stream is not dropped.
   */
  private val client = OkHttpClient.Builder()
    .pingInterval(20, TimeUnit.SECONDS)
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.SECONDS)
    .build()
  private var socket: WebSocket? = null
  private var attempt = 0
  /**
   * Incremented by reconnect and onDestroy; a socket's callbacks act only while it still equals
   * the value captured when that socket was opened.
   */
  private var generation = 0
  private var stopped = false
  private var callback: ConnectivityManager.NetworkCallback? = null

  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    AlertNotifications.channels(this)
    val manager = getSystemService(ConnectivityManager::class.java)
    val watch = object : ConnectivityManager.NetworkCallback() {
      // Network callbacks arrive on another thread, so reconnecting is posted to the main handler;
      // gaining or losing the default network reopens the socket.
      override fun onAvailable(network: Network) { handler.post(::reconnect) }
      override fun onLost(network: Network) { handler.post(::reconnect) }
    }
    callback = watch
    // If registration throws, callback stays null so onDestroy does not try to unregister it.
    try { manager.registerDefaultNetworkCallback(watch) } catch (_: Exception) { callback = null }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val credential = AlertCredentials.read(this)
    // Without a saved credential that has enabled true, the service stops instead of going to the
    // foreground.
    if (credential == null || !credential.optBoolean("enabled")) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      val notification = AlertNotifications.connection(this, false)
      // Android 14 requires a foreground service type, and special use is declared here; if
      // promotion throws, the service stops.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else startForeground(42, notification)
    } catch (_: RuntimeException) { stopSelf(); return START_NOT_STICKY }
    reconnect()
    return START_STICKY
  }

  /**
   * Drops any pending retry and queued posts, and invalidates the old socket by bumping generation
   * before cancelling it. Then it opens a new socket.
   */
  private fun reconnect() {
    if (stopped) return
    handler.removeCallbacksAndMessages(null)
    val previous = socket
    socket = null
    generation++
    previous?.cancel()
    connect(generation)
  }

  private fun connect(expected: Int) {
    if (stopped || expected != generation) return
    val credential = AlertCredentials.read(this) ?: run { stopSelf(); return }
    // https becomes wss and http becomes ws, then the stream path is appended to the base URL.
    val stream = credential.optString("baseUrl")
      .replaceFirst("https://", "wss://")
      .replaceFirst("http://", "ws://") + "/v1/alerts/stream"
    // A malformed URL or a missing token throws here and stops the service.
    val request = try {
      Request.Builder()
        .url(stream)
        .header("Authorization", "Bearer ${credential.getString("token")}")
        .build()
    } catch (_: Exception) { stopSelf(); return }
    socket = client.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        handler.post {
          // A socket that opens after it was replaced is closed at once.
          if (expected != generation || stopped) { webSocket.cancel(); return@post }
          attempt = 0
          getSystemService(NotificationManager::class.java).notify(42, AlertNotifications.connection(this@AlertService, true))
        }
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        handler.post {
          if (expected != generation || stopped) return@post
          try {
            val packet = JSONObject(text)
            // ready packets are skipped. Others are passed to receive and acknowledged by id,
            // including duplicates that receive drops. Unparseable text is dropped without an ack.
            if (packet.optString("type") != "ready") {
              AlertNotifications.receive(this@AlertService, packet)
              packet.optString("id").takeIf { it.isNotEmpty() }
                ?.let { webSocket.send(JSONObject().put("ack", it).toString()) }
            }
          } catch (_: Exception) {}
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the server's close frame so the close completes and onClosed follows.
        webSocket.close(code, reason)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        handler.post {
          if (expected != generation || stopped) return@post
          // Close code 4001, like an HTTP 401 or 403 in onFailure, ends the session instead of
          // retrying.
          if (code == 4001) endSession(credential.getString("token")) else lost(expected)
        }
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        handler.post {
          if (expected != generation || stopped) return@post
          if (response?.code == 401 || response?.code == 403)
            endSession(credential.getString("token"))
          else lost(expected)
        }
      }
    })
  }

  /**
   * Clears the stored credential and the notifications only if the saved token is still the one
   * this socket used, so a credential saved meanwhile survives; the service stops either way.
   */
  private fun endSession(token: String) {
    AlertCredentials.read(this)?.let { saved ->
      if (saved.optString("token") == token) { AlertCredentials.clear(this); AlertNotifications.clear(this) }
    }
    stopSelf()
  }

  private fun lost(expected: Int) {
    if (expected != generation || stopped) return
    socket = null
    getSystemService(NotificationManager::class.java).notify(42, AlertNotifications.connection(this, false))
    // Exponential backoff capped at 32 seconds, plus jitter
    val delay = (1_000L shl minOf(attempt++, 5)) + Random().nextInt(500)
    // Retries with the same generation, so a reconnect in between turns this retry into a no-op.
    handler.postDelayed({ connect(expected) }, delay)
  }

  override fun onDestroy() {
    // Setting stopped and a new generation makes any callback still queued, or arriving later,
    // return early.
    stopped = true
    generation++
    handler.removeCallbacksAndMessages(null)
    socket?.cancel()
    socket = null
    callback?.let { try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } catch (_: Exception) {} }
    // Shuts down the threads and pooled connections of the client this service created.
    client.dispatcher.executorService.shutdown()
    client.connectionPool.evictAll()
    AlertNotifications.stopRing(this)
    super.onDestroy()
  }
}
