/*
 * Supplies the current system time in epoch milliseconds for saved comparisons.
 */
package video.pose.app.album

internal object RoomSavedComparisonsClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
