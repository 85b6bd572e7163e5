package video.pose.app.chat

/**
 * New-activity flags of a group: whether there is anything new, and whether
 * there is a new mention.
 */
data class GroupNew(val any: Boolean, val mention: Boolean) {
    companion object {
        /**
         * Shared value for a group with nothing new and no mention.
         */
        val NONE = GroupNew(any = false, mention = false)
    }
}
