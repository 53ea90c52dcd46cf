/*
 * Bridges the recorder to Dart: calls on the messages channel become calls on a
 * RecorderController, and the plug-in, as that controller's sink, streams state, config, stop and
 * error events on the events channel. Attaching builds the audio environment, the controller and
 * both channels in that order. Detaching removes both handlers and disposes the controller. Events
 * go out only while Dart listens, because every sender uses the sink that onListen stores and
 * onCancel clears.
 */
package com.selrinor.record.record

import android.content.Context
import android.media.AudioManager
import com.selrinor.record.record.audio_manager.AudioEnvironment
import com.selrinor.record.record.model.AudioInterruption
import com.selrinor.record.record.model.AudioRouteChange
import com.selrinor.record.record.model.RecordConfig
import com.selrinor.record.record.model.RecordState
import com.selrinor.record.record.model.RecordStop
import com.selrinor.record.record.recorder.RecorderController
import com.selrinor.record.record.recorder.RecorderSink
import com.selrinor.record.record.recorder.engine.CaptureEngine
import com.selrinor.record.record.util.DeviceMapping
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The plug-in's start: attached to the engine, it hands Dart's calls to a [RecorderController]
 * and is that controller's sink, forwarding its events to Dart.
 */
class RecordPlugin : FlutterPlugin, RecorderSink, EventChannel.StreamHandler {
    private lateinit var context: Context
    private lateinit var controller: RecorderController
    private var methods: MethodChannel? = null
    private var events: EventChannel? = null
    /**
     * Set only between onListen and onCancel; each sender calls it with ?., so events sent before
     * Dart listens or after it cancels are dropped.
     */
    private var sink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The lambda reads controller only when an environment event arrives, so no event may come
        // before the next line assigns it; reading a lateinit before that throws.
        val environment = AudioEnvironment(context) { controller.onEnvironmentEvent(it) }
        // Each engine the controller asks for is built from the config it passes in, and it
        // reports route losses and read failures back to this same controller.
        controller = RecorderController(environment, { CaptureEngine(context, it, controller) }, this)
        methods = MethodChannel(binding.binaryMessenger, "com.selrinor.record/messages").apply {
            setMethodCallHandler(::onMethodCall)
        }
        events = EventChannel(binding.binaryMessenger, "com.selrinor.record/events").apply {
            setStreamHandler(this@RecordPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methods?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        controller.dispose()
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> controller.start(config(call)) { error ->
                if (error == null) result.success(null) else error(result, error)
            }
            "stop" -> result.success(controller.stop())
            "cancel" -> {
                controller.cancel()
                result.success(null)
            }
            "pause" -> {
                controller.pause()
                result.success(null)
            }
            "resume" -> controller.resume()?.let { error(result, it) } ?: result.success(null)
            "amplitude" -> controller.amplitude().let { result.success(mapOf("current" to it.current, "max" to it.max)) }
            "isRecording" -> result.success(controller.isRecording)
            "isPaused" -> result.success(controller.isPaused)
            "dispose" -> {
                controller.dispose()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Dart names the input device by its id; one that is not there leaves the default input. */
    private fun config(call: MethodCall): RecordConfig {
        // An id that matches no current input leaves device null, and the id being present then
        // sets deviceMissing, so asking for a missing device such as 9 is told apart from asking
        // for none.
        val id = call.argument<String>("device")
        val device = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { DeviceMapping.deviceId(it) == id }
        // path is the only required argument; every other field falls back to the RecordConfig
        // default, such as 44100 Hz mono, when Dart leaves it out.
        val defaults = RecordConfig(path = call.argument<String>("path") ?: throw IllegalArgumentException("path is required"))
        return defaults.copy(
            device = device,
            deviceMissing = id != null && device == null,
            sampleRate = call.argument<Int>("sampleRate") ?: defaults.sampleRate,
            numChannels = call.argument<Int>("numChannels") ?: defaults.numChannels,
            audioRouteChange = call.argument<String>("audioRouteChange")?.let { AudioRouteChange.valueOf(constant(it)) }
                ?: defaults.audioRouteChange,
            audioInterruption = call.argument<String>("audioInterruption")?.let { AudioInterruption.valueOf(constant(it)) }
                ?: defaults.audioInterruption,
        )
    }

    /** Dart's enum names, such as pauseResume, as Kotlin constants, such as PAUSE_RESUME. */
    private fun constant(name: String) = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()

    /**
     * Dart gets the exception's simple class name as the code, for example NoInputDeviceException,
     * and its message; because this returns Unit, the resume call's elvis branch runs only when
     * resume returned no error.
     */
    private fun error(result: MethodChannel.Result, error: Throwable) =
        result.error(error.javaClass.simpleName, error.message, null)

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onState(state: RecordState) {
        // State names reach Dart lowercased, so RECORD is sent as record.
        sink?.success(mapOf("state" to state.name.lowercase()))
    }

    override fun onConfigChanged(config: RecordConfig) {
        // The device goes out as its id string, or null when the default input records.
        sink?.success(mapOf("config" to mapOf(
            "device" to config.device?.let(DeviceMapping::deviceId),
            "sampleRate" to config.sampleRate,
            "numChannels" to config.numChannels,
        )))
    }

    override fun onStopped(stop: RecordStop) {
        // Stop reasons are lowercased too, so ROUTE_CHANGE arrives as route_change.
        sink?.success(mapOf("stop" to mapOf("reason" to stop.reason.name.lowercase(), "path" to stop.path, "error" to stop.error)))
    }

    override fun onError(error: Throwable) {
        sink?.error(error.javaClass.simpleName, error.message, null)
    }
}
