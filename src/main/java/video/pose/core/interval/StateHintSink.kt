package video.pose.core.interval

import video.pose.core.replication.StateDelivery

/** Receives state-object hints together with their delivery. */
fun interface StateHintSink {
    /**
     * The caller waits while this suspends. The hint carries only the key and version.
     */
    suspend fun onHint(hint: StateObjectHint, delivery: StateDelivery)
}
