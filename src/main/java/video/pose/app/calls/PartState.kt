/*
 * Names eight lowercase state strings as compile-time constants, running from invited through
 * connected to left, declined or missed.
 */
package video.pose.app.calls

object PartState {
    const val INVITED = "invited"
    const val RINGING = "ringing"
    const val JOINING = "joining"
    const val CONNECTED = "connected"
    const val RECONNECTING = "reconnecting"
    const val LEFT = "left"
    const val DECLINED = "declined"
    const val MISSED = "missed"
}
