/*
 * Process-wide stream of not-saved frame events for any collector of `notSaved`.
 */
package video.pose.app.album

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object FrameSaveOutcomes {
    /**
     * With 16 extra slots and `DROP_OLDEST`, `tryEmit` never suspends or fails; a burst drops the
     * oldest events. With no replay, events sent while nobody collects are lost.
     */
    private val events = MutableSharedFlow<FrameNotSaved>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val notSaved: SharedFlow<FrameNotSaved> = events

    fun notSaved(event: FrameNotSaved) {
        events.tryEmit(event)
    }
}
