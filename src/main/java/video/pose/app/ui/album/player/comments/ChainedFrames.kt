package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * A flow of the chained frame of two thread frame flows, emitting again
 * whenever either of them changes.
 */
class ChainedFrames(
    private val firstFlow: StateFlow<ThreadFrame?>,
    private val secondFlow: StateFlow<ThreadFrame?>,
) : Flow<ThreadFrame> {

    /**
     * Recomputed from both flows' current values on every read; nothing is cached.
     */
    val current: ThreadFrame
        get() = chainResolved(
            firstFlow.value,
            secondFlow.value
        )

    override suspend fun collect(collector: FlowCollector<ThreadFrame>) {
        // Both inputs are StateFlows, so combine emits at once instead of waiting for values.
        combine(firstFlow, secondFlow, ::chainResolved).collect(collector)
    }
}

/** [chainFrames] over resolved frames, a frame not resolved (null) counting as unavailable. */
private fun chainResolved(first: ThreadFrame?, second: ThreadFrame?): ThreadFrame =
    chainFrames(first ?: ThreadFrame.Unavailable, second ?: ThreadFrame.Unavailable)
