package video.pose.app.chat

/** Decides whether a talk's speech may play. */
fun interface TalkSpeechGate {
    /**
     * The talk's generation and timing are passed in. True lets the speech play.
     */
    fun mayPlay(id: String, groupId: String, generation: Long, remainingLiveMs: Long, ageMs: Long): Boolean
}
