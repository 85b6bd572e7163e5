package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector

/** Collector that calls [fenceHandles], then [poke], on each emission and ignores the value. */
internal class PokeCollector<T>(private val comments: RoomVideoComments) : FlowCollector<T> {
    /**
     * Fencing runs before the poke, so each re-derivation follows it.
     */
    override suspend fun emit(value: T) {
        comments.fenceHandles()
        comments.poke()
    }
}
