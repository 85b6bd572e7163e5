package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector

/** Recomputes whenever the combined flows emit. */
private class RecomputeCollector(private val control: RiderControl) : FlowCollector<Unit> {
    /**
     * Runs inside the collecting coroutine, so a slow recompute delays later emissions.
     */
    override suspend fun emit(value: Unit) { control.recompute() }
}
