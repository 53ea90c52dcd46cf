package com.selrinor.record.record.recorder.engine

import android.media.AudioDeviceInfo

/** The outcome of binding the capture to an input device. */
sealed class Bound {
    data class On(val device: AudioDeviceInfo) : Bound()
    object NoInput : Bound()
    data class Failed(val cause: Throwable) : Bound()
}
