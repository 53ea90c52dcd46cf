package com.selrinor.record.record.audio_manager

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.selrinor.record.record.model.AudioInterruption
import com.selrinor.record.record.model.RecordConfig
import com.selrinor.record.record.util.DeviceMapping

/**
 * The audio side of a recording: holds audio focus while a recording is active, when its
 * interruption behaviour asks for it, and hands focus changes to [onEvent].
 */
class AudioEnvironment(context: Context, private val onEvent: (EnvironmentEvent) -> Unit) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    private var holdsFocus = false

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onEvent(EnvironmentEvent.FocusLost)
            AudioManager.AUDIOFOCUS_GAIN -> onEvent(EnvironmentEvent.FocusGained)
        }
    }

    /** Nothing has to wait here; [done] runs on the main thread, as the controller expects. */
    fun prepare(config: RecordConfig, done: () -> Unit) {
        main.post(done)
    }

    @Suppress("DEPRECATION") // the listener form works on every API level the plug-in runs on
    fun activate(config: RecordConfig) {
        if (holdsFocus || config.audioInterruption == AudioInterruption.NONE) return
        holdsFocus = manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun release(config: RecordConfig) = abandonFocus()

    fun dispose() = abandonFocus()

    @Suppress("DEPRECATION")
    private fun abandonFocus() {
        if (!holdsFocus) return
        holdsFocus = false
        manager.abandonAudioFocus(focusListener)
    }

    /** The input device present now under [device]'s id, if any. */
    fun findDevice(device: AudioDeviceInfo): AudioDeviceInfo? =
        manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { DeviceMapping.deviceId(it) == DeviceMapping.deviceId(device) }
}
