package video.pose.app.media

import kotlinx.coroutines.CompletableDeferred

/** Signals that the pair encoder release is unconfirmed; [settled] is the deferred to await. */
class PendingPairEncoderRelease(
    val settled: CompletableDeferred<Unit>,
) : Exception("pair encoder release unconfirmed")
