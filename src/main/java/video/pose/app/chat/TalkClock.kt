/*
 * A one-method interface whose nowMs returns a millisecond reading.
 */
package video.pose.app.chat

/**
 * 単調ms時計.
 */
interface TalkClock {
    fun nowMs(): Long
}
