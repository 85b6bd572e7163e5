/*
 * Provides a clock reading milliseconds since boot, including time spent asleep.
 */
package video.pose.app.camera

import android.os.SystemClock

private val elapsedRealtimeClock: () -> Long =
    SystemClock::elapsedRealtime
