/*
 * Supplies SystemClock.elapsedRealtime milliseconds as a plain clock function.
 */
package video.pose.app.album.review

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long { override fun invoke(): Long = SystemClock.elapsedRealtime() }
