/*
 * Orders sessions by ascending startedAt, so the earliest started session sorts first.
 */
package video.pose.core.store

import video.pose.core.model.SnowSession

class SessionsByStartedAt : Comparator<SnowSession> {
    override fun compare(a: SnowSession, b: SnowSession): Int = compareValues(a.startedAt, b.startedAt)
}
