package video.pose.app.album

internal class RoomRunVoiceoversKeyFilterSecond : suspend (VoiceoverKey) -> Boolean {
    /**
     * Rejects every key: the result is false whatever key is passed.
     */
    override suspend fun invoke(p1: VoiceoverKey): Boolean = false
}
