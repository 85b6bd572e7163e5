package video.pose.app.support

/** What [DictationRecorder] hands back: the Ogg bytes and their length. */
class DictationClip(val ogg: ByteArray, val durationMs: Long) {
    /**
     * A plain class, so == is identity: only this instance counts as failed, not any empty clip.
     */
    companion object {
        /** Marks a take whose audio could not be turned into a clip. */
        val FAILED = DictationClip(ByteArray(0), durationMs = -1L)
    }
}
