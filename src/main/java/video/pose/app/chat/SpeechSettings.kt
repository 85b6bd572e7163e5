package video.pose.app.chat

/** The settings the play loop reads between clips. An interface so the loop is testable without an
 *  Android Context. */
interface SpeechSettings {
    /**
     * Read between clips, so a change takes effect from the next clip.
     */
    val readAloud: Boolean
    val effectiveListen: Boolean

    val focusLost: Boolean

    /** True while this device is walkie-recording. */
    val recording: Boolean

    val catchingUp: Boolean

    val muteWhileRecording: Boolean

    /** The remaining live time to use for [row]. */
    fun remainingLiveMs(row: ChatMessageRow): Long

    /** False once the session identified by [groupId] and [generation] is no longer current. */
    fun sessionCurrent(groupId: String, generation: Long): Boolean = true

    /** True when message [id] must not be played. */
    @Throws(InterruptedException::class)
    fun hidden(id: String): Boolean = false

    /**
     * Stays false unless an implementation overrides it.
     */
    val voiceover: Boolean
        get() = false
}
