/*
 * Supplies the JVM default time zone, read afresh on each call.
 */
package video.pose.app.summary

import java.time.ZoneId

internal object SystemZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
