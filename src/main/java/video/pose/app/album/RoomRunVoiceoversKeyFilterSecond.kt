/*
 * A suspending key predicate that returns false for every VoiceoverKey it is given.
 */
package video.pose.app.album

internal class RoomRunVoiceoversKeyFilterSecond : suspend (VoiceoverKey) -> Boolean {
    override suspend fun invoke(key: VoiceoverKey): Boolean = false
}
