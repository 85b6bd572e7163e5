package video.pose.app.ui.talk

/**
 * canHide counts active plus archived only, so hidden channels never count toward the minimum.
 */
data class TalkChannelSections(
    val active: List<TalkGroup>,
    val archived: List<TalkGroup>,
    val hidden: List<TalkGroup>,
) {
    /** A channel can be hidden only while more than one active or archived channel remains. */
    val canHide: Boolean get() = active.size + archived.size > 1
}
