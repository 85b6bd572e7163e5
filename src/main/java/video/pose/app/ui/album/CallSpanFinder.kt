/*
 * Pages through a group's call spans to find the first readable span with video content for one
 * clip's session and run. A concurrent map keyed by group, generation and clip stores a resume
 * cursor and a count of pages read, so a later call carries on from where the last call stopped.
 * That stored walk is dropped once any page held this clip's spans, or once the walk ends. A
 * failed reply, a stale check, a repeated cursor, or a spent budget after seeing the clip all give
 * Retry.
 */
package video.pose.app.ui.album

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.album.ClipKey
import video.pose.app.album.MediaRef
import video.pose.app.calls.CallReply
import video.pose.app.calls.CallsRemote

class CallSpanFinder(
    private val remote: CallsRemote,
    private val pages: Int = SPAN_PAGES_MAX,
) {
    private class Walk(val after: String?, val read: Int)
    private val walks = ConcurrentHashMap<Triple<String, Long, ClipKey>, Walk>()

    suspend fun find(ref: MediaRef.Run, group: String, generation: Long, current: () -> Boolean): CallLookup {
        val at = Triple(group, generation, ClipKey(ref.sessionId, ref.runId))
        /**
         * With no saved walk, the search starts from the first page with a null cursor and zero
         * pages read.
         */
        var walk = walks[at] ?: Walk(null, 0)
        val seen = HashSet<String>()
        /**
         * The resume cursor is seeded into the set, so a reply that points back to it ends as
         * Retry instead of looping.
         */
        walk.after?.let { seen.add(it) }
        // Set once any page held spans of this clip; such a walk is not resumed later.
        var dirty = false
        while (true) {
            // The budget counts pages across resumed calls, so with pages 3 and a saved read of 3,
            // this returns TooOld without fetching.
            if (walk.read >= pages) return if (dirty) CallLookup.Retry else CallLookup.TooOld
            if (!current()) return CallLookup.Retry
            val reply = remote.spansAfter(group, generation, walk.after)
            val page = (reply as? CallReply.Ok)?.value ?: return CallLookup.Retry
            val mine = page.spans.filter { it.callId == ref.sessionId && it.runId == ref.runId }
            val found = mine.firstOrNull { it.readable && it.hasVideoContent }
            // Only a string cursor continues the walk; a missing or non-string next ends it as
            // Absent.
            val next = (page.next as? JsonPrimitive)?.takeIf { it.isString }?.content
            dirty = dirty || mine.isNotEmpty()
            if (found != null) {
                walks.remove(at)
                return CallLookup.Found(found)
            }
            if (next == null) {
                walks.remove(at)
                return CallLookup.Absent
            }
            if (!seen.add(next)) {
                walks.remove(at)
                return CallLookup.Retry
            }
            walk = Walk(next, walk.read + 1)
            // Only clean progress is saved; a dirty walk is cleared, so the next call rescans from
            // the first page.
            if (dirty) walks.remove(at) else walks[at] = walk
        }
    }
}
