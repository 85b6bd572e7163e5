package video.pose.app.chat

/** Which stored messages still wait for this device. */
object ChatOrder {
    /** A voice message of another device that was not heard yet. */
    fun unheard(row: ChatMessageRow, self: String): Boolean =
        row.kind == "voice" && row.sender != self && row.heardAtMs == null && !row.hidden
}
