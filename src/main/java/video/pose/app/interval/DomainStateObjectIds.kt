/*
 * Builds run and command state-object ids by handing each key straight to V2StateIds.
 */
package video.pose.app.interval

import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.V2StateIds

object DomainStateObjectIds {
    fun run(key: RunKey): String = V2StateIds.run(key)
    fun command(key: IntervalCommandKey): String = V2StateIds.command(key)
}
