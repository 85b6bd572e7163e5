package video.pose.app.media

import video.pose.core.media.AssociationSummary
import video.pose.core.media.SensorClockPolicy
import video.pose.core.media.SensorClockSummary
import video.pose.core.media.TimingUntrustedReason

/** Timing status for one capture session.
 *
 *  @property token the session token this status belongs to.
 *  @property admission why timing is untrusted, or null.
 *  @property summary the association summary, if any.
 *  @property closed whether the clock session is closed.
 *  @property policy the sensor clock policy, if any.
 *  @property evidence the sensor clock summary, if any. */
data class CaptureTimingStatus(
    val token: Long,
    val admission: TimingUntrustedReason?,
    val summary: AssociationSummary?,
    val closed: Boolean,
    val policy: SensorClockPolicy? = null,
    val evidence: SensorClockSummary? = null,
)
