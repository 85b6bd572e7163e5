/*
 * Flag values for per-message state, with a validity check and a badge rule.
 */
package video.pose.app.chat.state

object AccountStateBits {
    const val READ = 1
    const val PLAYED = 2
    const val HIDDEN = 4
    const val DISMISSED = 8

    /**
     * Accepts only 1 through 15, so zero and any bit above DISMISSED fail.
     */
    fun valid(bits: Int): Boolean = bits in READ.rangeTo(READ or PLAYED or HIDDEN or DISMISSED)

    /**
     * Badge requires not hidden or dismissed, and unread or an unplayed original voice; bits 1
     * with originalVoice gives true.
     */
    fun badge(bits: Int, originalVoice: Boolean): Boolean = (bits and (HIDDEN or DISMISSED)) == 0 &&
        ((bits and READ) == 0 || originalVoice && (bits and PLAYED) == 0)
}
