package video.pose.core.v2link

import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject

/**
 * Receives an inbound v2 state object together with how it was delivered.
 */
interface V2StateSink {
    /**
     * Suspends the caller until the sink has handled the update.
     */
    suspend fun onState(update: StateObject, delivery: StateDelivery)
}
