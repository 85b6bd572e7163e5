package video.pose.app.chat

/**
 * Decides whether a late walkie may play.
 */
fun interface TalkLateGate {
    /** May the late walkie [id] from [groupId] play now? */
    fun mayPlay(id: String, groupId: String, generation: Long, epoch: Long): Boolean
}
