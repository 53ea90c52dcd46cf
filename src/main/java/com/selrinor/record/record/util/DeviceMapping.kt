package com.selrinor.record.record.util

import android.media.AudioDeviceInfo

object DeviceMapping {
    /** The id under which Dart names an input device: the same string as Skyline's device list gives. */
    fun deviceId(device: AudioDeviceInfo): String = device.id.toString()
}
