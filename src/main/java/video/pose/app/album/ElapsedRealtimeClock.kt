package video.pose.app.album

import android.os.SystemClock

/**
 * Monotonic clock backed by `SystemClock.elapsedRealtime`.
 */
val ElapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
