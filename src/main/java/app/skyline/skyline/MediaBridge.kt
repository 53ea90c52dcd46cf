/*
 * Bridges a Flutter app to Android audio routing and to camera and video-encoder capability
 * queries. Route changes reach Dart as events on an EventChannel, while the app's method-call
 * handler forwards calls to handle, which reads or changes the AudioManager route and may emit a
 * change event. Two mutable values are shared between the callbacks and handle: the event sink,
 * set only while Dart listens, and the id of the last requested microphone. Construction registers
 * device and recording callbacks, and dispose unregisters them.
 */
package app.skyline.skyline

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaCodecList
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Construction starts listening for device and recording changes at once, so every instance needs
 * a matching dispose call or its callbacks stay registered on the AudioManager.
 */
class MediaBridge(private val context: Context, messenger: BinaryMessenger) : EventChannel.StreamHandler {
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * The main-looper handler runs the AudioManager callbacks, the delayed change events and the
   * reset work, so they execute on the platform thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val channel = EventChannel(messenger, "app.skyline/routes")
  /**
   * Null before onListen and after onCancel or dispose; any event sent while null is dropped.
   */
  private var sink: EventChannel.EventSink? = null
  /**
   * Id of the microphone last chosen through selectInput; it is cleared by reset or when that
   * device is removed, and selectOutput re-applies it.
   */
  private var requestedInput: Int? = null

  private val callback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
      // Each added batch schedules its own event 350 ms later; there is no debouncing, so several
      // quick batches give several events.
      handler.postDelayed({ changed() }, 350)
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
      // Clearing the id keeps selectOutput from re-applying a microphone that is gone; while no
      // input was requested, the null comparison never matches.
      if (removedDevices.any { it.id == requestedInput }) requestedInput = null
      handler.postDelayed({ changed() }, 350)
    }
  }
  private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
    // Recording-configuration changes emit at once; active input, sample rate and channel count in
    // devices come from these configurations.
    override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) =
      changed()
  }

  init {
    channel.setStreamHandler(this)
    manager.registerAudioDeviceCallback(callback, handler)
    manager.registerAudioRecordingCallback(recordingCallback, handler)
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
    // Sends one event right after subscribing so the listener loads the current state without
    // waiting for a device change.
    changed()
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  private fun changed() {
    // Posting keeps sink.success on the main thread, and the sink is read when the post runs, so a
    // cancel in between drops the event; the payload is only a flag, and the listener calls
    // devices for details.
    handler.post { sink?.success(mapOf("changed" to true)) }
  }

  fun pipChanged(value: Boolean) {
    // Unlike changed, this calls the sink directly on the caller's thread.
    sink?.success(mapOf("pip" to value))
  }

  fun dispose() {
    manager.unregisterAudioDeviceCallback(callback)
    manager.unregisterAudioRecordingCallback(recordingCallback)
    channel.setStreamHandler(null)
    sink = null
  }

  /**
   * Exceptions thrown by the selection branches are not turned into result.error here; they leave
   * handle for its caller to deal with.
   */
  fun handle(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "configure" -> {
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        result.success(true)
      }
      "reset" -> {
        // AudioSwitchManager is stopped on the calling thread, while the route reset and the reply
        // run later in the posted block, which reports failures as AUDIO_RESET.
        AudioSwitchManager.instance?.stop()
        handler.post {
          try {
            requestedInput = null
            FlutterWebRTCPlugin.sharedSingleton
              ?.getAudioDeviceModule()
              ?.setPreferredInputDevice(null)
            // On Android 12 and later a single call drops the communication route; older versions
            // must clear SCO and speakerphone flags one by one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
            else {
              manager.stopBluetoothSco()
              manager.isBluetoothScoOn = false
              manager.isSpeakerphoneOn = false
            }
            manager.mode = AudioManager.MODE_NORMAL
            changed()
            result.success(true)
          } catch (error: Exception) {
            result.error("AUDIO_RESET", error.message, null)
          }
        }
      }
      "capabilities" -> result.success(capabilities())

      "devices" -> result.success(devices())
      "selectInput" -> {
        // Ids travel from Dart as strings; a missing or non-numeric id throws before any device
        // lookup.
        val id = call.argument<String>("id")?.toIntOrNull()
          ?: throw IllegalStateException("Invalid microphone")
        val device = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == id }
          ?: throw IllegalStateException("Microphone disconnected")
        val module = FlutterWebRTCPlugin.sharedSingleton?.getAudioDeviceModule()
          ?: throw IllegalStateException("Start media capture before selecting a microphone")
        // This only sets a preference, so the reply says verified false; whether it took effect
        // shows later as activeInput in devices.
        module.setPreferredInputDevice(device)
        requestedInput = id
        handler.postDelayed({ changed() }, 500)
        result.success(mapOf("requested" to id, "verified" to false))
      }
      "selectOutput" -> {
        val id = call.argument<String>("id")?.toIntOrNull()
          ?: throw IllegalStateException("Invalid output")
        // On Android 12 and later only devices listed as communication devices can be chosen, and
        // a false return from setCommunicationDevice becomes an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val device = manager.availableCommunicationDevices.firstOrNull { it.id == id }
            ?: throw IllegalStateException("This output is unavailable for communication audio")
          if (!manager.setCommunicationDevice(device))
            throw IllegalStateException("Android declined this audio route")
        } else {
          val output = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.id == id } ?: throw IllegalStateException("Output disconnected")
          // Earpiece and wired types set identical flags, so this branch cannot tell them apart;
          // any other type, such as A2DP, is refused.
          when (output.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
              manager.stopBluetoothSco()
              manager.isBluetoothScoOn = false
              manager.isSpeakerphoneOn = false
            }
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
              manager.isSpeakerphoneOn = false
              manager.startBluetoothSco()
              manager.isBluetoothScoOn = true
            }
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
              manager.stopBluetoothSco()
              manager.isBluetoothScoOn = false
              manager.isSpeakerphoneOn = true
            }
            else -> throw IllegalStateException("Android below 12 cannot explicitly select this communication output")
          }
        }
        // An output change may move the input with it, so the requested microphone is set again if
        // it is still connected; if it is gone, nothing happens.
        requestedInput?.let { input ->
          manager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == input }
            ?.let {
              FlutterWebRTCPlugin.sharedSingleton?.getAudioDeviceModule()?.setPreferredInputDevice(it)
            }
        }
        handler.postDelayed({ changed() }, 500)
        result.success(true)
      }
      "speaker" -> {
        // A missing or non-boolean enabled argument counts as false and turns the speaker off.
        val enabled = call.argument<Boolean>("enabled") == true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          if (enabled) {
            val speaker = manager.availableCommunicationDevices
              .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (speaker == null || !manager.setCommunicationDevice(speaker))
              throw IllegalStateException("Speaker unavailable")
          } else manager.clearCommunicationDevice()
        } else manager.isSpeakerphoneOn = enabled
        changed()
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Both USB types share one label, and unknown types fall back to a generic one.
   */
  private fun label(type: Int): String = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Phone microphone"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headset"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headphones"
    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "USB audio"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth hands-free"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth media"
    else -> "Audio device"
  }

  /**
   * Ids and types are sent as strings; the name joins label and product name, for example a
   * built-in speaker becomes "Speaker · " followed by its product name.
   */
  private fun device(device: AudioDeviceInfo, selectable: Boolean) = mapOf(
    "id" to device.id.toString(),
    "name" to "${label(device.type)} · ${device.productName}",
    "type" to device.type.toString(),
    "selectable" to selectable,
    "sampleRates" to device.sampleRates.toList(),
    "channelCounts" to device.channelCounts.toList()
  )

  private fun devices(): Map<String, Any?> {
    val inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
    val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // Below Android 12 selectability comes from a fixed type list, so an A2DP output is listed but
    // marked not selectable; inputs are always marked selectable.
    val available = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      manager.availableCommunicationDevices.map { it.id }.toSet()
    else outputs.filter {
      it.type in setOf(
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    }.map { it.id }.toSet()
    // Only the first active recording configuration is read; with none, activeInput, sampleRate
    // and channels are null, and activeOutput is null below Android 12.
    val active = manager.activeRecordingConfigurations.firstOrNull()
    return mapOf(
      "inputs" to inputs.map { device(it, true) },
      "outputs" to outputs.map { device(it, it.id in available) },
      "speakerEnabled" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        manager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      else manager.isSpeakerphoneOn,
      "activeInput" to active?.audioDevice?.id?.toString(),
      "activeOutput" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        manager.communicationDevice?.id?.toString() else null,
      "sampleRate" to active?.format?.sampleRate,
      "channels" to active?.format?.channelCount,
      "notice" to "Selections are preferences. Active input is read from Android recording configurations. Bluetooth HFP/LE routes may couple input and output; Android may override a split route. A2DP is usually unavailable for communication output."
    )
  }

  private fun capabilities(): Map<String, Any> {
    val cameras = mutableListOf<Map<String, Any>>()
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    for (id in cameraManager.cameraIdList) {
      val characteristics = cameraManager.getCameraCharacteristics(id)
      val configuration = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      // Sizes are those offered for SurfaceTexture output; a camera without a stream map reports
      // an empty list.
      val textureOutputs = configuration?.getOutputSizes(SurfaceTexture::class.java)
        ?: emptyArray()
      val front = characteristics.get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_FRONT
      cameras.add(mapOf(
        "id" to id,
        "front" to front,
        "sizes" to textureOutputs.map { mapOf("width" to it.width, "height" to it.height) },
        "fpsRanges" to (characteristics.get(
          CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.map {
            // Each target fps range becomes a two-element list, lower bound first.
            listOf(it.lower, it.upper)
          } ?: emptyList())
      ))
    }
    val encoders = mutableListOf<Map<String, Any>>()
    // Only encoders are kept, and only their video MIME types are inspected.
    for (codec in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { it.isEncoder }) {
      for (mime in codec.supportedTypes.filter { it.startsWith("video/") }) {
        try {
          // A type without video capabilities is skipped with continue, and codecs that throw are
          // skipped by the catch below.
          val video = codec.getCapabilitiesForType(mime).videoCapabilities ?: continue
          encoders.add(mapOf(
            "name" to codec.name,
            "mime" to mime,
            "hardware" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
              codec.isHardwareAccelerated else false,
            "uhd30" to video.areSizeAndRateSupported(3840, 2160, 30.0),
            "uhd60" to video.areSizeAndRateSupported(3840, 2160, 60.0)
          ))
        } catch (_: Exception) {
          // Codecs that fail to report capabilities are skipped.
        }
      }
    }
    // captureChannels is fixed at 1, matching the mono capture described in the note.
    return mapOf(
      "platform" to "android", "sdk" to Build.VERSION.SDK_INT,
      "cameras" to cameras, "encoders" to encoders,
      "captureChannels" to 1,
      "note" to "Camera and encoder capabilities are independent. Only observed capture, outbound RTP and remote decode/render statistics verify end-to-end 4K. The pinned WebRTC Android bridge captures mono audio."
    )
  }
}
