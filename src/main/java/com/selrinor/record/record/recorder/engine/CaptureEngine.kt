package com.selrinor.record.record.recorder.engine

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.selrinor.record.record.model.RecordConfig
import com.selrinor.record.record.recorder.NoInputDeviceException
import com.selrinor.record.record.recorder.RecorderController
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

/**
 * Records the microphone with [AudioRecord] into a 16-bit PCM WAV file at the config's path.
 * A thread of its own reads the samples; a lost input route and a failed read reach the
 * [controller] on the main thread.
 */
class CaptureEngine(
    context: Context,
    private val config: RecordConfig,
    private val controller: RecorderController,
) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())

    /** Held while reading a buffer, so pause, resume and stop never cut a read in half. */
    private val lock = Object()
    private var record: AudioRecord? = null
    private var file: RandomAccessFile? = null
    private var thread: Thread? = null
    private var paused = false
    private var stopped = false
    private var dataBytes = 0
    @Volatile private var bound: AudioDeviceInfo? = null
    @Volatile private var level = SILENCE

    private val routes = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            // Posted, so the controller may unregister this callback while devices are still being reported.
            if (removedDevices.any { it.id == bound?.id }) main.post { controller.onRouteLost(this@CaptureEngine) }
        }
    }

    /** Starts capturing; returns the config in effect, with the device actually recorded from. */
    fun start(): RecordConfig {
        val input = input(config.device) ?: throw NoInputDeviceException()
        val channels = if (config.numChannels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minimum = AudioRecord.getMinBufferSize(config.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, config.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT,
            max(minimum, config.sampleRate * config.numChannels / 5),
        ).also { this.record = it }
        if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("The microphone could not be opened")
        bind(input, config.device)
        file = RandomAccessFile(config.path, "rw").apply {
            setLength(0)
            write(ByteArray(HEADER))
        }
        record.startRecording()
        manager.registerAudioDeviceCallback(routes, main)
        thread = Thread(::capture, "record-capture").apply { start() }
        return config.copy(device = input, sampleRate = record.sampleRate, numChannels = record.channelCount)
    }

    /** Stops reading; the paused time stays out of the file. */
    fun pause(): Boolean = synchronized(lock) {
        val record = record ?: return false
        paused = true
        record.stop()
        level = SILENCE
        true
    }

    /** Goes on recording from [device], or from the default input when it is null. */
    fun resume(device: AudioDeviceInfo?): Bound = synchronized(lock) {
        rebind(device) {
            record!!.startRecording()
            paused = false
            lock.notifyAll()
        }
    }

    /** Moves the running capture to [device], or to the default input when it is null. */
    fun captureOn(device: AudioDeviceInfo?): Bound = synchronized(lock) { rebind(device) {} }

    /** Ends the capture and completes the WAV file, or deletes it; returns what failed instead of throwing. */
    fun stop(delete: Boolean): Throwable? {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
        thread?.join()
        manager.unregisterAudioDeviceCallback(routes)
        return try {
            record?.run {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
                release()
            }
            file?.let { completeWav(it, record!!) }
            if (delete && file != null) File(config.path).delete()
            null
        } catch (e: Exception) {
            e
        }
    }

    /** The level of the last samples read, in dBFS. */
    fun getAmplitude(): Double = level

    /** [device] when it is present, else the default input: the built-in mic, or the first input there is. */
    private fun input(device: AudioDeviceInfo?): AudioDeviceInfo? {
        val inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        return inputs.firstOrNull { it.id == device?.id }
            ?: inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            ?: inputs.firstOrNull()
    }

    /** Only a device that was asked for and is there becomes the preference; otherwise Android routes. */
    private fun bind(input: AudioDeviceInfo, asked: AudioDeviceInfo?) {
        record!!.setPreferredDevice(input.takeIf { it.id == asked?.id })
        bound = input
    }

    /** Binds to [device] or the default input, then runs [then]; a failure of either is [Bound.Failed]. */
    private fun rebind(device: AudioDeviceInfo?, then: () -> Unit): Bound {
        val input = input(device) ?: return Bound.NoInput
        try {
            bind(input, device)
            then()
        } catch (e: Exception) {
            return Bound.Failed(e)
        }
        return Bound.On(input)
    }

    private fun capture() {
        val record = record!!
        val file = file!!
        val buffer = ByteArray(record.sampleRate * record.channelCount / 25) // 20 ms of 16-bit samples
        while (true) synchronized(lock) {
            while (paused && !stopped) lock.wait()
            if (stopped) return
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                main.post { controller.onCaptureFailure(this, IOException("Reading the microphone failed ($read)")) }
                return
            }
            file.write(buffer, 0, read)
            dataBytes += read
            var peak = 0
            for (i in 0 until read - 1 step 2) {
                peak = max(peak, abs((buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)))
            }
            level = if (peak == 0) SILENCE else 20 * log10(peak / 32768.0)
        }
    }

    private fun completeWav(file: RandomAccessFile, record: AudioRecord) {
        val channels = record.channelCount
        val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(record.sampleRate).putInt(record.sampleRate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes)
        file.seek(0)
        file.write(header.array())
        file.close()
    }

    private companion object {
        const val HEADER = 44
        const val SILENCE = -160.0
    }
}
