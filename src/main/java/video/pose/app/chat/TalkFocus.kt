/*
 * Contract for asking for focus, which returns a Boolean, and for giving it up.
 */
package video.pose.app.chat

interface TalkFocus {
    fun request(): Boolean
    fun abandon()
}
