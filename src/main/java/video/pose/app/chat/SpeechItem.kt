package video.pose.app.chat

/** One clip for the play loop: its id, the decoded PCM and the timing and session data it was
 *  accepted with. */
class SpeechItem(
    val id: String,
    val pcm: ShortArray,
    val remainingLiveMs: Long,
    val acceptedAtMs: Long,
    val groupId: String = "",
    val generation: Long = 0,
    /** Marks the clip as a voiceover prompt. */
    val prompt: Boolean = false,
)
