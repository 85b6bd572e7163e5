package video.pose.app

import video.pose.app.chat.ChatGroupFenceRow

/**
 * Mapping selected to "" puts it first, since "" sorts below every non-empty id.
 */
internal class GroupFenceOrder(
    private val selected: String,
) : Comparator<ChatGroupFenceRow> {
    // The selected group sorts first, the rest by id.
    override fun compare(a: ChatGroupFenceRow, b: ChatGroupFenceRow): Int =
        compareValues(
            if (a.groupId == selected) "" else a.groupId,
            if (b.groupId == selected) "" else b.groupId,
        )
}
