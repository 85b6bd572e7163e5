/*
 * Wraps one replicated StateObject as a serializable message that is both a StateMessage and an
 * RtmV2Message.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.replication.StateObject

@Serializable
data class StateObjectPush(val obj: StateObject) : StateMessage, RtmV2Message
