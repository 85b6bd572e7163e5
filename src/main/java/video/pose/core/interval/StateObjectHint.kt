/*
 * Pairs a state object key with a version, usable as both StateMessage and RtmV2Message.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.replication.StateObjectKey

@Serializable
data class StateObjectHint(val key: StateObjectKey, val version: Long) : StateMessage, RtmV2Message {
    /**
     * Zero or negative versions are rejected.
     */
    init { require(version > 0L) }
}
