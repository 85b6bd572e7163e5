/*
 * A no-argument source whose every call yields null, typed Nothing? so it fits any nullable
 * result.
 */
package video.pose.app.album

internal object RoomRunVoiceoversNullSource : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
