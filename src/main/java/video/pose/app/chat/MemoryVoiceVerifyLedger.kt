/*
 * Keeps the latest failure time for each message id in a HashMap, plus a single rearm version, all
 * held only in this instance's memory.
 */
package video.pose.app.chat

/** In-memory [VoiceVerifyLedger]. */
class MemoryVoiceVerifyLedger : VoiceVerifyLedger {
    private val map = HashMap<String, Long>()
    /**
     * Null until setRearmVersion is first called.
     */
    private var rearm: Long? = null
    override fun lastFailureAt(messageId: String): Long? = map[messageId]
    /**
     * A repeat failure for the same id overwrites the earlier time.
     */
    override fun recordFailure(messageId: String, atMs: Long) { map[messageId] = atMs }
    override fun forget(messageId: String) { map.remove(messageId) }
    override fun rearmVersion(): Long? = rearm
    override fun setRearmVersion(version: Long) { rearm = version }
}
