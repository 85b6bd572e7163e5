package video.pose.app.support

/** Sends a dictation clip off for transcription. */
interface DictationRemote {
    /**
     * Only a non-blank Text result reaches onText, and every other outcome becomes a notice.
     */
    suspend fun dictate(ogg: ByteArray): DictateResult
}
