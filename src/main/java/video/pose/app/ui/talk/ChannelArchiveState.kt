package video.pose.app.ui.talk

/**
 * Read-only archive state for the selected channel.
 */
data class ChannelArchiveState(
    /** The archived group this state was derived from, or null = group is live. */
    val archivedGroup: String? = null,
    /** True iff this node archived the group. */
    val own: Boolean = false,
    /** Restores the group named by [archivedGroup]. */
    val restore: (generation: String) -> Unit = {},
) {
    /** True while the group is archived. */
    val readOnly: Boolean get() = archivedGroup != null
}
