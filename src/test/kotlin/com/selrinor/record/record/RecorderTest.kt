/*
 * Runs the record plug-in against a fed microphone. Each test listens on the events channel,
 * starts recording to a temporary WAV file over the messages channel, and then checks both the
 * events and the file. The file's header gives the recorded length, which shows that paused time
 * stays out of the file and that cancel deletes it. Other tests show lost devices, audio focus and
 * read failures leading to a pause, a device change, a stop or an error, as configured.
 */
package com.selrinor.record.record

import app.skyline.start.HostTest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RecorderTest : HostTest() {
  private val dir = File(System.getProperty("java.io.tmpdir"), "recorder-test").apply { mkdirs() }
  private val path = File(dir, "take.wav").path

  /** The example's tone: one second of 440 Hz at half of full scale (-6 dBFS), 16 kHz mono. */
  @Before
  fun hearTone() {
    run("listen com.selrinor.record/events", "mic examples/tone.wav")
  }

  private fun start(extra: String = "") =
    run("call com.selrinor.record/messages start {\"path\":\"$path\",\"sampleRate\":16000$extra}")

  private fun call(method: String) = run("call com.selrinor.record/messages $method")

  /** Seconds of sound in the WAV file's data chunk. */
  private fun seconds(): Double {
    // Offsets 24 and 40 hold the sample rate and the data size; at 16000 Hz mono 16-bit a second
    // is 32000 bytes, so 8000 data bytes make 0.25 s.
    val header = ByteBuffer.wrap(File(path).readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(16000, header.getInt(24))
    return header.getInt(40) / 32000.0
  }

  @Test
  fun recordsTheMicrophoneToAWavFile() {
    assertHas(start(), "event com.selrinor.record/events {\"state\":\"record\"}", "= null")
    run("wait 300")
    val level = Regex("\"current\":(-?[0-9.]+)").find(call("amplitude"))!!.groupValues[1].toDouble()
    // Half of full scale is 20·log10(0.5), about -6.02 dBFS, which is inside the 0.5 tolerance.
    assertEquals(-6.0, level, 0.5)
    // The event's JSON escapes slashes as \/, while the method result prints the plain path.
    assertHas(call("stop"), "{\"stop\":{\"reason\":\"stop\",\"path\":\"${path.replace("/", "\\/")}\",\"error\":null}}", "= $path")
    assertTrue(seconds() > 0.2)
    assertTrue(File(path).readBytes().drop(44).any { it != 0.toByte() })
  }

  @Test
  fun pausedTimeStaysOutOfTheFile() {
    val began = System.nanoTime()
    start()
    assertHas(run("wait 200", "call com.selrinor.record/messages pause", "call com.selrinor.record/messages isPaused"), "{\"state\":\"pause\"}", "= true")
    assertHas(run("wait 800", "call com.selrinor.record/messages resume", "call com.selrinor.record/messages isRecording"), "{\"state\":\"record\"}", "= true")
    run("wait 200")
    call("stop")
    // About 800 ms were spent paused; asking for 0.7 s less than the elapsed time leaves 100 ms
    // for timing slack.
    assertTrue(seconds() < (System.nanoTime() - began) / 1e9 - 0.7)
  }

  @Test
  fun cancelDeletesTheFile() {
    start()
    assertHas(call("cancel"), "{\"stop\":{\"reason\":\"stop\",\"path\":null,\"error\":null}}")
    assertFalse(File(path).exists())
  }

  @Test
  fun lostHeadsetPausesFollowsOrStops() {
    // Each start names a different device and behaviour, so removing the recorded device pauses,
    // moves to device 1 without a state event, or stops with reason route_change.
    start(",\"device\":\"2\",\"audioRouteChange\":\"pause\"")
    assertHas(run("unplug 2"), "{\"state\":\"pause\"}")
    assertHas(call("resume"), "{\"config\":{\"device\":\"1\",", "{\"state\":\"record\"}")

    start(",\"device\":\"3\",\"audioRouteChange\":\"follow\"")
    val followed = run("unplug 3")
    assertHas(followed, "{\"config\":{\"device\":\"1\",")
    assertLacks(followed, "state")

    start(",\"device\":\"1\",\"audioRouteChange\":\"stop\"")
    assertHas(run("unplug 1"), "{\"stop\":{\"reason\":\"route_change\",")
  }

  @Test
  fun missingDeviceRecordsFromTheDefaultInput() {
    // Device 9 is not an input, so the effective config reports device 1.
    assertHas(start(",\"device\":\"9\""), "{\"config\":{\"device\":\"1\",\"sampleRate\":16000,\"numChannels\":1}}", "{\"state\":\"record\"}")
  }

  @Test
  fun resumeWithNoInputStaysPaused() {
    start()
    call("pause")
    run("unplug 1", "unplug 2", "unplug 3")
    // With no input left, resume fails with the exception's class name and the recording stays
    // paused.
    assertHas(call("resume"), "= error NoInputDeviceException No input device available")
    assertHas(call("isPaused"), "= true")
  }

  @Test
  fun audioFocusPausesAndResumesAsConfigured() {
    start(",\"audioInterruption\":\"pauseResume\"")
    assertHas(run("focus loss", "focus gain"), "{\"state\":\"pause\"}", "{\"state\":\"record\"}")
    start(",\"audioInterruption\":\"pause\"")
    val paused = run("focus loss", "focus gain")
    assertHas(paused, "{\"state\":\"pause\"}")
    assertLacks(paused, "{\"state\":\"record\"}")
    start(",\"audioInterruption\":\"none\"")
    assertLacks(run("focus loss", "focus gain"), "state")
  }

  @Test
  fun captureFailureEndsWithAnError() {
    start()
    // mic fail makes the read return -6; the recording then stops with reason error, keeps its
    // path, and also goes out as an error event.
    assertHas(
      run("mic fail", "wait 100"),
      "{\"stop\":{\"reason\":\"error\",\"path\":\"${path.replace("/", "\\/")}\",\"error\":\"Reading the microphone failed (-6)\"}}",
      "event com.selrinor.record/events error IOException Reading the microphone failed (-6)",
    )
    assertHas(call("isRecording"), "= false")
  }
}
