// Stand-in for the Flutter WebRTC plug-in (no WebRTC here). Its audio device module exists only once
// Dart's getUserMedia has started media capture, and it remembers the preferred microphone.
package com.cloudwebrtc.webrtc

import android.media.AudioDeviceInfo
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Answers only getUserMedia, which just creates the audio device module once and returns true; the
 * flutter_webrtc plug-in handles many more channel calls and starts media capture.
 */
class FlutterWebRTCPlugin : FlutterPlugin {
    private var module: AudioDeviceModule? = null
    private var channel: MethodChannel? = null

    class AudioDeviceModule {
        var preferredInput: AudioDeviceInfo? = null

        fun setPreferredInputDevice(device: AudioDeviceInfo?) {
            preferredInput = device
        }
    }

    fun getAudioDeviceModule(): AudioDeviceModule? = module

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        sharedSingleton = this
        AudioSwitchManager.instance = AudioSwitchManager()
        channel = MethodChannel(binding.binaryMessenger, "FlutterWebRTC.Method").apply {
            setMethodCallHandler { call, result ->
                if (call.method != "getUserMedia") return@setMethodCallHandler result.notImplemented()
                if (module == null) module = AudioDeviceModule()
                result.success(true)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        module = null
        sharedSingleton = null
        AudioSwitchManager.instance = null
    }

    companion object {
        var sharedSingleton: FlutterWebRTCPlugin? = null
    }
}
