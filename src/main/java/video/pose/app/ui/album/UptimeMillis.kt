/*
 * Exposes SystemClock.uptimeMillis as a () -> Long clock object.
 */
package video.pose.app.ui.album

import android.os.SystemClock

private object UptimeMillis : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()
}
