package com.selrinor.record.record.recorder

import android.media.AudioDeviceInfo

import com.selrinor.record.record.audio_manager.AudioEnvironment
import com.selrinor.record.record.audio_manager.AudioInterruptionPolicy
import com.selrinor.record.record.audio_manager.EnvironmentEvent
import com.selrinor.record.record.audio_manager.PolicyAction
import com.selrinor.record.record.model.AudioRouteChange
import com.selrinor.record.record.model.RecordConfig
import com.selrinor.record.record.model.RecordState
import com.selrinor.record.record.model.RecordStop
import com.selrinor.record.record.model.StopReason
import com.selrinor.record.record.recorder.engine.Bound
import com.selrinor.record.record.recorder.engine.CaptureEngine
import com.selrinor.record.record.util.DeviceMapping
import kotlin.math.max

/**
 * Orchestrates one recording across engine, audio environment and state machine.
 * Only one [session] is active at a time.
 */
class RecorderController(
    private val environment: AudioEnvironment,
    private val engineFactory: (RecordConfig) -> CaptureEngine,

    /** Where lifecycle events are reported. */
    private val sink: RecorderSink,
) {

    /** Per-recording state; the device asked for is kept apart from the config, which may change. */
    private class Session(val engine: CaptureEngine, var config: RecordConfig) {
        val requestedDevice: AudioDeviceInfo? = config.device

        var state: RecordState = RecordState.STOP
        var maxAmplitude = -160.0
    }

    private var session: Session? = null
    val isRecording: Boolean get() = session?.state?.let { it != RecordState.STOP } ?: false
    val isPaused: Boolean get() = session?.state == RecordState.PAUSE

    /**
     * Prepare the environment, then start recording.
     *
     * [done] fires once the environment is prepared and the engine has started or failed.
     */
    fun start(config: RecordConfig, done: (Throwable?) -> Unit) {
        // Stop any previous recording first.
        end(delete = false)
        // The session is stored before preparing so that a stop or cancel during preparation
        // clears it, which the identity check in the callback then detects.
        val session = Session(engineFactory(config), config).also { this.session = it }

        environment.prepare(config) {
            // The session may have been stopped or replaced while the environment was preparing.
            // That is not an error, so done gets null.
            if (this.session !== session) { // superseded or cancelled while preparing
                done(null)
                return@prepare
            }
            try {
                val effective = session.engine.start()
                // The engine may adjust the requested config, or the device may be missing; either
                // way listeners get the effective config.
                if (effective.isModified(session.config) || session.config.deviceMissing) {
                    sink.onConfigChanged(effective)
                }
                session.config = effective

                environment.activate(effective)
                moveTo(session, RecordState.RECORD)
            } catch (e: Exception) {
                // If the failure came before moveTo, the state is still STOP and no stop event is
                // sent, so only done carries the error.
                end(delete = false)
                done(e)
                return@prepare
            }
            done(null)
        }
    }

    /** Stops recording and returns the output path, if anything was recorded. */
    fun stop(): String? = end(delete = false)

    /** Stops, deletes the output and disposes the environment. */
    fun cancel(): String? = endThenDispose(delete = true)

    /** Stops the session and disposes the environment. */
    fun dispose() {
        endThenDispose(delete = false)
    }

    fun pause() {
        val session = session ?: return
        when (session.state) {
            RecordState.RECORD -> if (!pauseEngine(session)) return
            RecordState.PAUSE -> {}
            RecordState.STOP -> return
        }
        // An already paused session is released again, and moveTo then emits no duplicate state.
        environment.release(session.config)
        moveTo(session, RecordState.PAUSE)
    }

    fun resume(): Throwable? {
        val session = session ?: return null
        if (session.state != RecordState.PAUSE) return null

        val result = try {
            environment.activate(session.config)
            // The device requested at start is looked up again. When none was requested, the
            // engine resumes on the default input.
            val device = session.requestedDevice?.let(environment::findDevice)
            session.engine.resume(device)
        } catch (e: Exception) {
            environment.release(session.config)
            return e
        }

        return when (result) {
            // The session stays in PAUSE. The caller gets the error; the sink does not.
            Bound.NoInput -> {
                // No input device available: stay paused.
                environment.release(session.config)
                NoInputDeviceException()
            }
            is Bound.Failed -> {
                // The session is ended with ERROR, and the cause is returned for the caller to
                // report.
                fail(session, result.cause)
                result.cause
            }
            else -> {
                if (result is Bound.On) reportDevice(session, result.device)
                moveTo(session, RecordState.RECORD)
                null
            }
        }
    }

    /** Current and max amplitude; -160 outside an active session. */
    fun amplitude(): Amplitude {
        val session = session?.takeIf { it.state != RecordState.STOP }
            ?: return Amplitude(-160.0, -160.0)
        val current = session.engine.getAmplitude()
        // The maximum only covers values read through amplitude(), starting from -160.
        session.maxAmplitude = max(session.maxAmplitude, current)
        return Amplitude(current, session.maxAmplitude)
    }

    /** The active engine failed: tear the session down and report the cause. */
    fun onCaptureFailure(source: CaptureEngine, cause: Throwable) {
        // Callbacks from an engine whose session has already ended or been replaced are dropped.
        val session = session?.takeIf { it.engine === source } ?: return
        fail(session, cause)
        sink.onError(cause)
    }

    /** The active engine lost its input route; react according to the configured [AudioRouteChange]. */
    fun onRouteLost(source: CaptureEngine) {
        val session = session?.takeIf { it.engine === source } ?: return

        when (session.config.audioRouteChange) {
            AudioRouteChange.PAUSE -> pause()

            AudioRouteChange.FOLLOW -> {
                // Only RECORD has a capture to rebind.
                if (session.state != RecordState.RECORD) return

                // Rebind to the default input.
                when (val bound = session.engine.captureOn(device = null)) {
                    is Bound.On -> reportDevice(session, bound.device)
                    Bound.NoInput -> pause()
                    is Bound.Failed -> {
                        fail(session, bound.cause)
                        sink.onError(bound.cause)
                    }
                }
            }

            AudioRouteChange.STOP -> end(delete = false, reason = StopReason.ROUTE_CHANGE)
        }
    }

    /** Applies the actions [AudioInterruptionPolicy] decides on for an audio environment event. */
    fun onEnvironmentEvent(event: EnvironmentEvent) {
        val session = session ?: return

        for (action in AudioInterruptionPolicy.react(session.config, event)) {
            when (action) {
                // Unlike pause(), a policy pause keeps the environment active.
                PolicyAction.Pause -> if (session.state == RecordState.RECORD && pauseEngine(session)) {
                    moveTo(session, RecordState.PAUSE)
                }
                // resume() does nothing unless the session is paused.
                PolicyAction.Resume -> resume()?.let(sink::onError)
            }
        }
    }

    /**
     * What actually got bound may differ from what was configured, so a change
     * is reported through the sink.
     */
    private fun reportDevice(session: Session, device: AudioDeviceInfo?) {
        // Devices are compared by mapped id, so two null devices count as unchanged. The config
        // always takes the bound device.
        val changed = device?.let(DeviceMapping::deviceId) != session.config.device?.let(DeviceMapping::deviceId)
        session.config = session.config.copy(device = device)
        if (changed) sink.onConfigChanged(session.config)
    }

    private fun pauseEngine(session: Session): Boolean =
        try {
            session.engine.pause()
        } catch (e: Exception) {
            fail(session, e)
            sink.onError(e)
            false
        }

    private fun fail(session: Session, cause: Throwable) {
        // The field is cleared before teardown so engine callbacks raised during stop find no
        // session and are ignored.
        this.session = null
        endSession(session, reason = StopReason.ERROR, reported = cause)
    }

    /** Ends the session, then disposes the environment even if ending throws. */
    private fun endThenDispose(delete: Boolean): String? =
        try {
            end(delete)
        } finally {
            environment.dispose()
        }

    private fun end(delete: Boolean, reason: StopReason = StopReason.STOP): String? {
        val session = session ?: return null
        this.session = null
        val path = session.config.path
        // This is read before endSession, which forces the state to STOP.
        val recorded = session.state != RecordState.STOP
        endSession(session, delete, reason)
        return if (recorded) path else null
    }

    /** Stops the engine, releases the environment and reports the stop; failures are reported, not thrown. */
    private fun endSession(
        session: Session,
        delete: Boolean = false,
        reason: StopReason = StopReason.STOP,
        reported: Throwable? = null,
    ) {
        // The engine stop returns its error instead of throwing, so the release and the stop
        // report still run.
        val error = session.engine.stop(delete)
        try {
            environment.release(session.config)
        } catch (e: Throwable) {
            sink.onError(e)
        }

        // onStopped fires at most once, and never for a session that did not start recording.
        if (session.state != RecordState.STOP) {
            session.state = RecordState.STOP
            sink.onStopped(
                RecordStop(
                    reason = reason,
                    // A deleted output has no path.
                    path = if (delete) null else session.config.path,
                    error = (reported ?: error)?.let { it.message ?: it.toString() },
                ),
            )
        }

        // An engine stop error is also reported on its own.
        error?.let(sink::onError)
    }

    private fun moveTo(session: Session, state: RecordState) {
        // Repeated transitions to the same state are not re-reported.
        if (session.state == state) return
        session.state = state
        sink.onState(state)
    }
}
