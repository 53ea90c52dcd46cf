package com.selrinor.record.record.audio_manager

import com.selrinor.record.record.model.AudioInterruption
import com.selrinor.record.record.model.RecordConfig

enum class EnvironmentEvent { FocusLost, FocusGained }

enum class PolicyAction { Pause, Resume }

/** Decides what an audio environment event does to a recording, from its interruption behaviour. */
object AudioInterruptionPolicy {
    fun react(config: RecordConfig, event: EnvironmentEvent): List<PolicyAction> = when {
        config.audioInterruption == AudioInterruption.NONE -> emptyList()
        event == EnvironmentEvent.FocusLost -> listOf(PolicyAction.Pause)
        config.audioInterruption == AudioInterruption.PAUSE_RESUME -> listOf(PolicyAction.Resume)
        else -> emptyList()
    }
}
