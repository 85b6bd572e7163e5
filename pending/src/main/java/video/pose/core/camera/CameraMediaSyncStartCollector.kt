package video.pose.core.camera

import kotlinx.coroutines.flow.FlowCollector

import video.pose.core.model.CaptureState

/**
 * Any change of capture state, active run or last finalized run opens a one-minute fast window
 * and requests a refresh.
 */
internal class CaptureChangeCollector(
    private val sync: CameraMediaSync,
) : FlowCollector<Triple<CaptureState, String?, String?>> {
    override suspend fun emit(value: Triple<CaptureState, String?, String?>) {
        // Each emission resets the deadline to now plus 60,000 ms, overwriting any earlier value.
        sync.fastUntil = sync.clock.nowMillis() + 60_000L
        // trySend never suspends; a signal the channel cannot accept is dropped.
        sync.refreshDue.trySend(Unit)
    }
}
