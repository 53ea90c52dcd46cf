package com.selrinor.record.record.recorder

import com.selrinor.record.record.model.RecordConfig
import com.selrinor.record.record.model.RecordState
import com.selrinor.record.record.model.RecordStop

/** Receives a recording's lifecycle events, on the main thread. */
interface RecorderSink {
    fun onState(state: RecordState)
    fun onConfigChanged(config: RecordConfig)
    fun onStopped(stop: RecordStop)
    fun onError(error: Throwable)
}

/** Levels in dBFS: -160 is silence. */
data class Amplitude(val current: Double, val max: Double)

class NoInputDeviceException : Exception("No input device available")
