package video.pose.core.command

import kotlinx.coroutines.CoroutineScope

/** Waits for the next wake signal of a leg. */
private class ControlPlaneRunLoopLambda(
    private val s: ControlPlane.LegState,
    ) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the leg's next wake signal; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        s.wake.receive()
    }
}
