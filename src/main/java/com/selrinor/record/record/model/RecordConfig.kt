package com.selrinor.record.record.model

import android.media.AudioDeviceInfo
import com.selrinor.record.record.util.DeviceMapping

/** What to record, from where, and how to react when the input route or audio focus changes. */
data class RecordConfig(
    /** The WAV file written. */
    val path: String,
    /** The input device asked for, or the one recorded from; null is the default input. */
    val device: AudioDeviceInfo? = null,
    /** A device was asked for by id and is not there, so the default input records. */
    val deviceMissing: Boolean = false,
    val sampleRate: Int = 44100,
    val numChannels: Int = 1,
    val audioRouteChange: AudioRouteChange = AudioRouteChange.PAUSE,
    val audioInterruption: AudioInterruption = AudioInterruption.PAUSE,
) {
    /** Whether this effective config differs from what [asked] asked for; the device counts only when one was asked for. */
    fun isModified(asked: RecordConfig): Boolean =
        sampleRate != asked.sampleRate || numChannels != asked.numChannels ||
            asked.device != null && device?.let(DeviceMapping::deviceId) != DeviceMapping.deviceId(asked.device)
}

/** What happens to a recording when its input device goes away. */
enum class AudioRouteChange { PAUSE, FOLLOW, STOP }

/** What happens to a recording when another app takes audio focus, and when it gives it back. */
enum class AudioInterruption { NONE, PAUSE, PAUSE_RESUME }
