/*
 * Checks the media channel through script lines and Robolectric's AudioManager. It covers a call's
 * foreground service and notification, picture-in-picture for video calls, setting and resetting
 * the audio mode, the capabilities and devices reports, input and output selection with their
 * errors, and route-change events. Output is searched by substring, and several checks then read
 * the AudioManager or the WebRTC plug-in directly.
 */
package app.skyline.skyline

import android.media.AudioManager
import app.skyline.start.HostTest
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MediaTest : HostTest() {
  /**
   * A getter, so each read fetches the AudioManager of the current test's application.
   */
  private val audio get() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!

  @Test
  fun callRunsItsServiceWhileTheActivityIsStarted() {
    val started = run("call app.skyline/media startCall {\"video\":true}")
    assertHas(started, "= true", "service CallService started", "notification null/41 channel skyline_calls \"Skyline call in progress\"")
    assertHas(run("call app.skyline/media stopCall"), "= true", "service CallService stopped", "notification null/41 cancelled")

    // After home the activity is no longer started, so a new call is refused with MEDIA_ERROR.
    assertHas(
      run("home", "call app.skyline/media startCall {\"video\":false}"),
      "= error MEDIA_ERROR Open Skyline before starting or restoring a call",
    )
  }

  @Test
  fun videoCallShrinksIntoPictureInPicture() {
    run("listen app.skyline/routes", "call app.skyline/media startCall {\"video\":false}")
    // An audio-only call does not enter picture-in-picture; a video call does when the app goes
    // home, and Dart hears it on the routes stream.
    assertHas(run("call app.skyline/media pictureInPicture"), "= false")
    run("call app.skyline/media stopCall", "call app.skyline/media startCall {\"video\":true}")
    assertHas(run("home"), "event app.skyline/routes {\"pip\":true}")
    // Still started in picture-in-picture, so the call can go on.
    assertHas(run("call app.skyline/media startCall {\"video\":true}"), "= true")
  }

  @Test
  fun audioModeIsConfiguredAndReset() {
    run("call app.skyline/media configure", "call app.skyline/media speaker {\"enabled\":true}")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertHas(run("call app.skyline/media reset"), "= true")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
  }

  @Test
  fun capabilitiesListCamerasAndEncoders() {
    assertHas(
      run("call app.skyline/media capabilities"),
      "{\"id\":\"1\",\"front\":true,\"sizes\":[{\"width\":1920,\"height\":1080}",
      "\"fpsRanges\":[[15,30],[30,30]]",
      "\"name\":\"c2.vendor.avc.encoder\",\"mime\":\"video\\/avc\",\"hardware\":true,\"uhd30\":true",
      "\"hardware\":false,\"uhd30\":false",
    )
  }

  @Test
  fun devicesAndTheirSelection() {
    assertHas(
      run("call app.skyline/media devices"),
      "{\"id\":\"2\",\"name\":\"Wired headset · Headset\",\"type\":\"3\",\"selectable\":true,\"sampleRates\":[16000,48000],\"channelCounts\":[1]}",
      "\"speakerEnabled\":false,\"activeInput\":null",
    )
    // assertHas checks each part on its own, so these need not appear in the order the lines run:
    // before getUserMedia selection is refused, mic is invalid, 99 is disconnected, and 2 is
    // requested but not verified.
    assertHas(
      run(
        "call app.skyline/media selectInput {\"id\":\"2\"}",
        "call FlutterWebRTC.Method getUserMedia",
        "call app.skyline/media selectInput {\"id\":\"mic\"}",
        "call app.skyline/media selectInput {\"id\":\"99\"}",
        "call app.skyline/media selectInput {\"id\":\"2\"}",
      ),
      "= error MEDIA_ERROR Start media capture before selecting a microphone",
      "= error MEDIA_ERROR Invalid microphone",
      "= error MEDIA_ERROR Microphone disconnected",
      "= {\"requested\":2,\"verified\":false}",
    )
    // Even though it is unverified, input 2 ends up as the WebRTC audio device module's preferred
    // input.
    assertEquals(2, FlutterWebRTCPlugin.sharedSingleton!!.getAudioDeviceModule()!!.preferredInput!!.id)

    assertHas(run("call app.skyline/media selectOutput {\"id\":\"14\"}"), "= true")
    assertEquals(14, audio.communicationDevice!!.id)
    // Output 14 becomes the communication device, but output 1 is refused for communication audio.
    assertHas(run("call app.skyline/media selectOutput {\"id\":\"1\"}"), "= error MEDIA_ERROR This output is unavailable for communication audio")

    run("call app.skyline/media speaker {\"enabled\":true}")
    assertHas(run("call app.skyline/media devices"), "\"speakerEnabled\":true", "\"activeOutput\":\"12\"")
    run("call app.skyline/media speaker {\"enabled\":false}")
    assertNull(audio.communicationDevice)
  }

  @Test
  fun routeChangesReachDart() {
    run("listen app.skyline/routes", "wait 400")
    assertHas(run("unplug 2", "wait 400"), "event app.skyline/routes {\"changed\":true}")
    // A recording configuration for the app's own package, set with callbacks notified, also
    // counts as a route change and reaches Dart after a short wait.
    val recording = shadowOf(audio).createActiveRecordingConfiguration(1, 1, "app.skyline.skyline")
    shadowOf(audio).setActiveRecordingConfigurations(listOf(recording), true)
    assertHas(run("wait 10"), "event app.skyline/routes {\"changed\":true}")
  }
}
