package video.pose.core.rider

import video.pose.core.clock.ClockSync
import video.pose.core.control.ControlSession

/** Takes one clock sample over [session]. */
internal suspend fun RiderCore.syncClockSample(session: ControlSession): ClockSync.Sample? =
    clockSample(session)
