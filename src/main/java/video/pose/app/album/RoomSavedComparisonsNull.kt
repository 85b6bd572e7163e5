/*
 * A no-argument source whose every call returns null, typed Nothing? so it fits any nullable
 * result.
 */
package video.pose.app.album

internal object RoomSavedComparisonsNull : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
