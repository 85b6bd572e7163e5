package video.pose.app.chat

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Runs a trim pass per signal; after a pass that trimmed nothing, further
// signals are ignored for five minutes.
internal class ChatSyncTrimCollector(
    private val sync: ChatSync,
    private val quietUntil: Ref.LongRef,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val now = sync.clock()
        if (now < quietUntil.element) {
            return
        }
        // A pass that trims something leaves the quiet window unchanged, so the next signal trims
        // again.
        if (sync.runTrim() == 0) {
            quietUntil.element = now + CHAT_SYNC_TRIM_QUIET_MS
        }
    }
}

/**
 * Five minutes. For example, a pass trimming nothing at 1,000,000 ms ignores signals until
 * 1,300,000 ms.
 */
private const val CHAT_SYNC_TRIM_QUIET_MS = 300_000L
