/*
 * Holds fixed link settings: handshake milliseconds and inbox frame count.
 */
package video.pose.app.nearby.rangetest

object RangeLinkDefaults {
    const val HANDSHAKE_MS = 5000L
    const val INBOX_FRAMES = 64
}
