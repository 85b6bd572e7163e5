/*
 * Callback that receives the collection of state object keys reported as committed.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey

interface CommittedStateSink {
    fun committed(keys: Collection<StateObjectKey>)
}
