/*
 * Keeps lifecycle cursors in a concurrent map held in memory, so they last only as long as this
 * object.
 */
package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap

/** In-memory cursors keyed by owner and channel. */
class MemoryLifecycleCursors : LifecycleCursors {
    private val held = ConcurrentHashMap<String, String>()

    override fun get(owner: String, channel: String): String? = held["$owner/$channel"]

    override fun put(owner: String, channel: String, cursor: String) {
        // A later put for the same owner and channel replaces the earlier cursor.
        held["$owner/$channel"] = cursor
    }
}
