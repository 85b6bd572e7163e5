package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

// Runs under the same mutex as the prompt decider so the two cannot
// interleave.
private suspend fun ChatGraph.unplayedGated(hexMsgId: String) {
    promptDeciderGate.withLock {
        oldVoicePrompt.unplayed(hexMsgId)
    }
    // The refresh is outside withLock, so the gate is held only for the unplayed update.
    scheduleRefresh()
}
