package com.jalbedor.app.data

import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.BusinessMode
import com.jalbedor.app.model.LoopStage
import com.jalbedor.app.model.SceneType

/**
 * An unrecognised raw value falls back on the scene: live gives liveStream, anything else
 * productFeed.
 */
private fun mapBusinessMode(raw: String, scene: SceneType): BusinessMode =
    when (raw) {
        BusinessMode.liveStream.raw -> BusinessMode.liveStream
        BusinessMode.productFeed.raw -> BusinessMode.productFeed
        else -> if (scene == SceneType.live) BusinessMode.liveStream else BusinessMode.productFeed
    }

/**
 * Unknown statuses read as draft. "paused" splits by loop stage into environment or user pause.
 */
private fun mapAgentStatus(status: String, loopStage: String): AgentStatus =
    when (status) {
        "draft" -> AgentStatus.draft
        "scheduled" -> AgentStatus.scheduled
        "running" -> AgentStatus.running
        "needs_approval" -> AgentStatus.needsApproval
        "observing" -> AgentStatus.observing
        "paused" -> if (loopStage == "PAUSED_ENVIRONMENT") {
            AgentStatus.pausedEnvironment
        } else {
            AgentStatus.pausedUser
        }
        "stopping" -> AgentStatus.stopping
        "stopped" -> AgentStatus.stopped
        "inspecting" -> AgentStatus.inspecting
        "completed" -> AgentStatus.completed
        "failed" -> AgentStatus.failed
        else -> AgentStatus.draft
    }

private fun mapLoopStage(raw: String, status: AgentStatus): LoopStage {
    val candidate = raw.lowercase()
    // A from() result is used only when the lower-cased input is exactly some stage's raw value.
    // Every other input goes to the mapping below.
    LoopStage.from(candidate).takeIf { LoopStage.entries.any { stage -> stage.raw == raw.lowercase() } }?.let {
        return it
    }
    // Upper-case stage names that are not LoopStage values map onto the nearest stage
    return when (raw.uppercase()) {
        "DECIDE" -> LoopStage.propose
        "EXECUTE" -> LoopStage.execute
        "OBSERVE" -> LoopStage.observe
        "ANALYZE" -> LoopStage.diagnose
        "GUARD" -> LoopStage.approve
        "ACT" -> LoopStage.execute
        "VERIFY_IMMEDIATE" -> LoopStage.verify
        "RETRY" -> LoopStage.verify
        "STANDBY_LIVE_OFF", "SCHEDULE" -> LoopStage.observe
        "PAUSED_USER", "EMERGENCY_INSURANCE", "PAUSED_ENVIRONMENT",
        "STOPPED", "SLEEP" -> LoopStage.sleep
        else -> if (status.isOperational) LoopStage.observe else LoopStage.sleep
    }
}
