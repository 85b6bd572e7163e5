/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package video.pose.app.album

internal object RoomRunVoiceoversClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
