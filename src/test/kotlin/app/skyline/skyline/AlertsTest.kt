/*
 * Drives the alerts channel end to end through script lines: a test server is started and sends
 * alerts, Dart calls go over app.skyline/alerts, and each run returns the printed lines that
 * assertHas and assertLacks search. The tests cover turning alerts on and off, reconnecting and
 * ending the session, message notifications per conversation, call rings and how they are
 * silenced, and a tapped alert reaching Dart exactly once.
 */
package app.skyline.skyline

import app.skyline.start.HostTest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AlertsTest : HostTest() {
  /**
   * The escaped dollar keeps ${server} as literal text in the script line, while token is
   * interpolated, so a wrong one can be sent.
   */
  private fun enable(token: String = "T") =
    run("server start T", "call app.skyline/alerts enable {\"baseUrl\":\"\${server}\",\"token\":\"$token\"}", "wait 300")

  private fun message(id: String, conversation: String, body: String = "Hi") =
    "server send {\"id\":\"$id\",\"type\":\"message\",\"title\":\"Ann\",\"body\":\"$body\",\"data\":{\"conversationId\":\"$conversation\",\"messageId\":\"$id\"}}"

  /**
   * expiresAt is now plus inMillis, in UTC with milliseconds; a negative value, as for k0 with
   * -1000, gives a call that has already expired.
   */
  private fun ring(callId: String, inMillis: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val expiresAt = format.format(Date(System.currentTimeMillis() + inMillis))
    return "server send {\"id\":\"$callId\",\"type\":\"call\",\"title\":\"Ann\",\"data\":{\"callId\":\"$callId\",\"expiresAt\":\"$expiresAt\"}}"
  }

  private val credentials get() = AlertCredentials.read(RuntimeEnvironment.getApplication())

  @Test
  fun alertsTurnOnAndOff() {
    assertHas(enable(), "= true", "service AlertService started", "notification null/42 channel skyline_delivery_v1 \"Skyline is ready for calls\" \"Listening for calls and messages\"")
    assertHas(run("call app.skyline/alerts disable"), "= true", "service AlertService stopped", "notification null/42 cancelled")
    assertNull(credentials)
  }

  @Test
  fun closedStreamReconnectsAndSessionEndClearsAlerts() {
    enable()
    run(message("a1", "c1"))
    assertHas(run("server close 4000"), "\"Reconnecting to your server…\"")
    assertHas(run("wait 2000"), "\"Listening for calls and messages\"")
    // Unlike close code 4000, code 4001 ends the session: the service stops, its notification and
    // the message notification are cancelled, and the credentials are gone.
    assertHas(run("server close 4001"), "service AlertService stopped", "notification null/42 cancelled", "notification skyline.message/3118 cancelled")
    assertNull(credentials)
  }

  @Test
  fun refusedTokenEndsTheSession() {
    assertHas(enable(token = "wrong"), "service AlertService stopped")
    assertNull(credentials)
  }

  @Test
  fun oneMessageNotificationPerConversation() {
    enable()
    val first = run(message("m1", "c1"), "wait 50")
    assertHas(first, "server ack m1", "notification skyline.message/3118 channel skyline_messages_v2 \"Ann\" \"Hi\"")
    // Conversation c1 keeps notification id 3118, so its body is replaced instead of a second
    // notification appearing; c2 gets its own id, and a repeated message id shows nothing.
    assertHas(run(message("m2", "c1", "Again"), "wait 50"), "notification skyline.message/3118 channel skyline_messages_v2 \"Ann\" \"Again\"")
    assertHas(run(message("m3", "c2"), "wait 50"), "notification skyline.message/3119 ")
    assertLacks(run(message("m1", "c1"), "wait 50"), "notification")
    assertHas(run("server send {\"id\":\"t1\",\"type\":\"test\",\"title\":\"Test\",\"data\":{}}"), "notification skyline.message/3556498 ")
  }

  @Test
  fun callRingsUntilExpiryOrSilenced() {
    enable()
    assertHas(run(ring("k1", 700)), "notification null/43 channel skyline_incoming_v1 \"Ann\" \"Incoming call\" actions \"Open call\", \"Silence\"")
    assertHas(run("wait 800"), "notification null/43 cancelled")
    assertLacks(run(ring("k0", -1000)), "notification null/43")
    // Pairs are made by index: k2 is silenced by tapping its second action, k3 by a swipe, and k4
    // by a server call.cancel that names k4.
    val silences = listOf("tap 43 1", "swipe 43", "server send {\"type\":\"call.cancel\",\"data\":{\"callId\":\"k4\"}}")
    silences.forEachIndexed { i, silence ->
      run(ring("k${i + 2}", 30_000))
      assertHas(run(silence), "notification null/43 cancelled")
    }
    run(ring("k5", 30_000))
    assertHas(run("call app.skyline/alerts stopRing {\"callId\":\"k5\"}"), "notification null/43 cancelled")
  }

  @Test
  fun tappedAlertReachesDartOnce() {
    enable()
    run(ring("k9", 30_000))
    assertHas(run("tap 43"), "dart app.skyline/alerts alert {\"callId\":\"k9\",")
    // takeAlert hands over the pending alert once; the bridge clears it after answering, so the
    // second call gets null.
    assertHas(run("call app.skyline/alerts takeAlert"), "= {\"callId\":\"k9\",")
    assertHas(run("call app.skyline/alerts takeAlert"), "= null")
  }
}
