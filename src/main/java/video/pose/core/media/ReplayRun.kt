/*
 * Identifies a replay run by an owner string and a run key.
 */
package video.pose.core.media

import video.pose.core.interval.RunKey

data class ReplayRun(val owner: String, val key: RunKey)
