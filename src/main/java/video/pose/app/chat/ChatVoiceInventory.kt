package video.pose.app.chat

import kotlin.ranges.IntRange

/** Voice-clip inventory of a chat turn: the end digests, the expected clip count,
 *  the clip indices held, the missing index ranges and whether more entries exist. */
data class ChatVoiceInventory(
    val endJson: String?,
    val endSig: String?,
    val expected: Int?,
    val have: List<Int>,
    /** Index ranges that are not held. */
    val missing: List<IntRange>,
    /** Whether the listed entries are incomplete. */
    val more: Boolean,
) {
    /**
     * As a data class, any inventory with null digests, null count, no entries and more false
     * compares equal to ABSENT.
     */
    companion object {
        /** Inventory with no digests, no expected count and no entries. */
        val ABSENT = ChatVoiceInventory(null, null, null, emptyList(), emptyList(), false)
    }
}
