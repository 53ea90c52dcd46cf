/*
 * Drives the app's MainActivity under Robolectric from script lines and prints what each line
 * caused. The constructor builds the device first (audio ports, cameras, encoders,
 * picture-in-picture, a paced microphone), then launches the activity and prints every call the
 * app sends toward Dart. run splits a line into at most four words, acts as Dart, the user or
 * Android would, and then calls settle, which lets time pass and reports picture-in-picture and
 * notification changes. Time only moves in step: a real 10 ms sleep for other threads, then the
 * main looper, then the queue of started and stopped services. mic and micAt are shared with the
 * thread that reads the microphone.
 */
package app.skyline.start

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.lifecycle.Lifecycle
import app.skyline.server.AlertServer
import app.skyline.skyline.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callStaticMethod
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

/**
 * Plays Android's, Dart's and the user's part around the app under Robolectric: a stand-in phone,
 * MainActivity launched as Android launches it, services run as Android runs them, and one script
 * line at a time, each answered with what it produced.
 */
class Host(private val out: (String) -> Unit = ::println) {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)!!
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  /**
   * One controller per service class name, kept from its first start until it is destroyed, so a
   * second start of a running service reuses it and only sends another start command.
   */
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  /**
   * Raised before each start command, so the first command gets 1.
   */
  private var startId = 0
  /**
   * The notifications reported last, keyed "tag/id"; settle compares against it to print only what
   * changed.
   */
  private var shown = mapOf<String, Notification>()
  /**
   * The picture-in-picture state the activity was last told about.
   */
  private var pip = false
  /**
   * Null until "server start"; before that, "${server}" in a line is replaced by nothing.
   */
  private var server: AlertServer? = null
  /** The microphone's sound: 16-bit PCM bytes, then silence; null makes every read fail. */
  @Volatile private var mic: ByteArray? = ByteArray(0)
  /**
   * Read position in mic, set back to 0 by each "mic" command and advanced by the capture thread.
   */
  @Volatile private var micAt = 0
  val activity: ActivityController<MainActivity>

  init {
    phone()
    // phone() runs first so that devices, cameras and encoders already exist while setup()
    // creates, starts and resumes the activity.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // This is set only after setup(), so calls the app sends toward Dart during creation go to the
    // messenger's default, which prints nothing.
    messenger().toDart = { channel, method, arguments -> out("dart $channel $method ${show(arguments)}") }
    settle()
  }

  private fun messenger() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

  /** Runs one script line, echoed, then what it produced. */
  fun run(line: String) {
    // The substitution happens before the echo, so the printed line shows the real URL.
    val text = line.replace("\${server}", server?.baseUrl ?: "")
    // limit = 4 keeps the rest of the line whole in the fourth word, so "call ch m {"a": 1, "b":
    // 2}" gives the JSON with its spaces as words[3].
    val words = text.trim().split(Regex("\\s+"), limit = 4)
    out("> $text")
    // Each command reads its arguments by index, so a line missing a required word throws.
    when (words[0]) {
      "call" -> out("= " + call(words[1], words[2], words.getOrNull(3)))
      "listen" -> (messenger().handlers[words[1]] as? EventChannel.StreamHandler)
        ?.onListen(null, object : EventChannel.EventSink {
          // The stream's events are printed as they come, on whatever thread sends them, for as
          // long as the run lasts.
          override fun success(event: Any?) = out("event ${words[1]} ${show(event)}")
          override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            out("event ${words[1]} error $errorCode $errorMessage")
        }) ?: out("no stream on ${words[1]}")
      "wait" -> repeat(words[1].toInt() / 10) { step() }
      // In picture-in-picture the activity stays visible, so it is paused but not stopped.
      "home" -> activity.userLeaving().pause().also { if (!it.get().isInPictureInPictureMode) it.stop() }
      "tap" -> notification(words[1].toInt())?.let { posted ->
        val shown = posted.notification
        // With an action index, that action's intent is sent; an index past the actions throws.
        // Without one, the body's content intent is sent.
        deliver(words.getOrNull(2)?.let { shown.actions[it.toInt()].actionIntent } ?: shown.contentIntent)
        // Only a tap on the body cancels an auto-cancel notification; tapping an action leaves it
        // posted.
        if (words.size < 3 && shown.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(posted.tag, posted.id)
      }
      "swipe" -> notification(words[1].toInt())?.let {
        // The notification is cancelled before its delete intent runs, as for a user's swipe.
        notifications.cancel(it.tag, it.id)
        deliver(it.notification.deleteIntent)
      }
      "unplug" -> unplug(words[1].toInt())
      "mic" -> {
        // "fail" makes every later read return ERROR_DEAD_OBJECT; otherwise only the WAV samples
        // after the data chunk header are kept.
        mic = if (words[1] == "fail") null else File(words[1]).readBytes().let { it.copyOfRange(pcmStart(it), it.size) }
        // The new sound plays from its start.
        micAt = 0
      }
      "focus" -> shadowOf(audio).lastAudioFocusRequest?.listener?.onAudioFocusChange(
        if (words[1] == "loss") AudioManager.AUDIOFOCUS_LOSS_TRANSIENT else AudioManager.AUDIOFOCUS_GAIN,
      ) ?: out("no one holds audio focus")
      "server" -> when (words[1]) {
        "start" -> server = AlertServer(words[2]) { out("server $it") }
        "send" -> server?.send(text.substringAfter("send").trim())
        "close" -> server?.close(words[2].toInt())
      }
      else -> out("unknown command ${words[0]}")
    }
    settle()
  }

  /** The user leaves for good: the activity is paused, stopped and destroyed. */
  fun finish() {
    // settle after destroy lets the service starts and stops made during teardown run; the server
    // shuts down last so the app can close its stream first.
    activity.pause().stop().destroy()
    settle()
    server?.shutdown()
  }

  private fun call(channel: String, method: String, json: String?): String {
    // Only a top-level JSON object is turned into a map; nested objects and arrays stay org.json
    // values, and text that is not an object throws JSONException.
    val arguments = json?.let { JSONObject(it) }?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }
    // A channel with no handler, or with a stream handler, answers "not implemented" without any
    // call.
    val handler = messenger().handlers[channel] as? MethodChannel.MethodCallHandler ?: return "not implemented"
    var reply: String? = null
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) { reply = show(result) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
      override fun notImplemented() { reply = "not implemented" }
    }
    // Flutter answers an exception thrown by the handler as error "error".
    try { handler.onMethodCall(MethodCall(method, arguments), result) } catch (e: RuntimeException) { result.error("error", e.message, null) }
    // Waits up to 500 steps (about 5 s) for an answer; a handler that answers at once returns
    // before any step.
    repeat(500) { reply?.let { return it }; step() }
    return reply ?: "no reply"
  }

  /** Time passes: network and capture threads run, and so does the main looper. */
  private fun step() {
    // The real sleep gives network, capture and service threads time to run; idleFor then moves
    // the main looper's clock 10 ms and runs what became due.
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    // Services run after the looper, so a start posted on it is handled in the same step.
    runServices()
  }

  /** After each line: what Android does and shows in answer to it. */
  private fun settle() {
    repeat(3) { step() }
    // The change is found by comparing with pip and reported to the activity once for each change.
    if (activity.get().isInPictureInPictureMode != pip) {
      pip = !pip
      activity.get().onPictureInPictureModeChanged(pip, app.resources.configuration)
    }
    // A notification with no tag gets the key "null/<id>".
    val now = notifications.activeNotifications.associate { "${it.tag}/${it.id}" to it.notification }
    // The check is by identity, so reposting an id with a new Notification object is reported
    // again, even if its text is the same.
    for ((key, notification) in now) if (shown[key] !== notification) out("notification $key ${describe(notification)}")
    for (key in shown.keys - now.keys) out("notification $key cancelled")
    shown = now
  }

  private fun describe(n: Notification): String {
    val actions = n.actions?.joinToString(prefix = " actions ") { "\"${it.title}\"" } ?: ""
    return "channel ${n.channelId} \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
      "\"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\"$actions"
  }

  /**
   * The first active notification with that id, whatever its tag.
   */
  private fun notification(id: Int) = notifications.activeNotifications.firstOrNull { it.id == id }
    .also { if (it == null) out("no notification $id") }

  /** Delivers a notification's pending intent as Android does. */
  private fun deliver(intent: PendingIntent?) {
    // A missing intent, such as a notification without a delete intent, does nothing.
    val shadow = shadowOf(intent ?: return)
    // A broadcast goes to a new instance of its receiver, made with the no-argument constructor
    // and called on this thread; other kinds of pending intent are not delivered.
    if (shadow.isActivity) {
      // A stopped activity is started again before it gets the intent, and resumed after it.
      if (!activity.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) activity.restart()
      activity.newIntent(shadow.savedIntent)
      if (!activity.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) activity.resume()
    } else if (shadow.isBroadcast) (Class.forName(shadow.savedIntent.component!!.className).getDeclaredConstructor()
      .newInstance() as BroadcastReceiver).onReceive(app, shadow.savedIntent)
  }

  /** Services that the app started or stopped are created, started and destroyed, as Android does. */
  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      // Starts are taken in order; the first start of a class also builds and creates its service.
      val intent = shadow.nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
      out("service ${name.substringAfterLast('.')} started")
      service.withIntent(intent).startCommand(0, ++startId)
    }
    // Starts are handled before stops, so a service started and stopped in one step is created,
    // started and destroyed in that step.
    while (true) {
      val stopped = shadow.nextStoppedService ?: break
      services[stopped.component!!.className]?.let(::destroy)
    }
    // filter makes a new list, so destroy can remove from services while this loops.
    services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach(::destroy)
  }

  private fun destroy(service: ServiceController<out Service>) {
    services.values.remove(service)
    service.destroy()
    out("service ${service.get().javaClass.simpleName} stopped")
  }

  /** That device, with its other half (a headset's mic and earphones), goes away. */
  private fun unplug(id: Int) {
    val shadow = shadowOf(audio)
    val inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
    val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // The id can be an input's or an output's; only its type is used further on.
    val type = (inputs + outputs).firstOrNull { it.id == id }?.type ?: return out("no device $id")
    // Every device of that type goes on both sides, so unplugging the headset's mic (2) also
    // removes its earphones (13); the true asks the shadow to notify registered device callbacks.
    outputs.filter { it.type == type }.forEach {
      shadow.removeAvailableCommunicationDevice(it, true)
      shadow.removeOutputDevice(it, true)
    }
    inputs.filter { it.type == type }.forEach { shadow.removeInputDevice(it, true) }
  }

  /**
   * The stand-in phone: a built-in mic, an earpiece, a speaker, a wired and a Bluetooth headset,
   * two cameras, two video encoders, picture-in-picture, and a microphone paced in real time.
   */
  private fun phone() {
    val shadow = shadowOf(audio)
    // Inputs get ids 1 to 3 and outputs 11 to 14, so the two sides never share an id.
    listOf(
      AudioDeviceInfo.TYPE_BUILTIN_MIC to "Built-in mic",
      AudioDeviceInfo.TYPE_WIRED_HEADSET to "Headset",
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO to "Buds",
    ).forEachIndexed { i, (type, name) -> shadow.addInputDevice(device(i + 1, type, name, true), false) }
    listOf(
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE to "Earpiece",
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER to "Speaker",
      AudioDeviceInfo.TYPE_WIRED_HEADSET to "Headset",
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO to "Buds",
    ).forEachIndexed { i, (type, name) ->
      device(i + 11, type, name, false).let {
        shadow.addOutputDevice(it, false)
        shadow.addAvailableCommunicationDevice(it, false)
      }
    }
    val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
      val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
      val sizes = StreamConfigurationMapBuilder.newBuilder()
      // drop(id) gives camera 0 all three sizes and camera 1 only 1920x1080 and 1280x720.
      listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720)).drop(id.toInt()).forEach { sizes.addOutputSize(ImageFormat.PRIVATE, it) }
      shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
      shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
      shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
      cameras.addCamera(id, characteristics)
    }
    // A hardware AVC encoder up to 3840x2160 and a software VP8 encoder up to 1920x1080.
    for ((name, hardware) in listOf("c2.vendor.avc.encoder" to true, "c2.android.vp8.encoder" to false)) {
      val mime = if (hardware) MediaFormat.MIMETYPE_VIDEO_AVC else MediaFormat.MIMETYPE_VIDEO_VP8
      val level = if (hardware) CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }
      else CodecProfileLevel().apply { profile = CodecProfileLevel.VP8ProfileMain; level = CodecProfileLevel.VP8Level_Version0 }
      val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(mime, if (hardware) 3840 else 1920, if (hardware) 2160 else 1080))
        .setIsEncoder(true).setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(0x7F420888)).build()
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
        .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(capabilities).build())
    }
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    ShadowAudioRecord.setSourceProvider { record -> object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Each read takes as long as its bytes would last as 16-bit samples: 3200 bytes at 16000
        // Hz mono sleep 3200*1000/32000 = 100 ms. The sleep comes first, so failing reads are
        // paced too.
        Thread.sleep(sizeInBytes * 1000L / (record.sampleRate * record.channelCount * 2))
        val sound = mic ?: return AudioRecord.ERROR_DEAD_OBJECT
        audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
        // micAt may be past the end if mic was replaced by a shorter sound during a read; the
        // clamp then gives an empty copy.
        val from = micAt.coerceAtMost(sound.size)
        val count = minOf(sizeInBytes, sound.size - from)
        sound.copyInto(audioData, offsetInBytes, from, from + count)
        micAt = from + count
        // The full size is always returned, so after the sound ends the reads are zeros, which is
        // silence.
        return sizeInBytes
      }
    } }
  }

  /** An audio device with its own id, name, rates and channels. */
  private fun device(id: Int, type: Int, name: String, input: Boolean): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = getField<Any>(device, "mPort")
    // The builder gives every device id 0, and an input the output's internal type.
    if (input) setField(port, "mType", callStaticMethod<Int>(AudioDeviceInfo::class.java, "convertDeviceTypeToInternalInputDevice", ClassParameter.from(Int::class.java, type)))
    // The id is held in a hidden AudioHandle object, which is made and filled by reflection.
    setField(port, "mHandle", Shadow.newInstanceOf("android.media.AudioHandle").also { setField(it, "mId", id) })
    setField(port, "mName", name)
    setField(port, "mRole", if (input) AudioPort.ROLE_SOURCE else AudioPort.ROLE_SINK)
    // Every device offers 16000 and 48000 Hz; inputs are mono and outputs stereo.
    setField(port, "mSamplingRates", intArrayOf(16000, 48000))
    setField(port, "mChannelMasks", intArrayOf(if (input) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_OUT_STEREO))
    setField(port, "mChannelIndexMasks", IntArray(0))
    return device
  }

  /** Where the samples of a WAV file's data chunk start. */
  private fun pcmStart(wav: ByteArray): Int {
    // Chunks start after the 12-byte RIFF header; each has a 4-byte id and a 4-byte little-endian
    // size, so a fmt chunk of 16 bytes at 12 leads to 36, and a data chunk there gives 44.
    var at = 12
    while (at + 8 <= wav.size && String(wav, at, 4) != "data") {
      at += 8 + ByteBuffer.wrap(wav, at + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }
    return at + 8
  }

  /**
   * show is used for method replies, stream events and calls sent toward Dart alike; null prints
   * as "null".
   */
  companion object {
    /** Values as Dart would print them: maps and lists as JSON. */
    fun show(value: Any?): String = when (value) {
      is Map<*, *>, is List<*> -> JSONObject.wrap(value).toString()
      else -> value.toString()
    }
  }
}
