package video.pose.app.nearby.rangetest

import java.util.concurrent.ConcurrentLinkedQueue

/** Registry of platform resources with a check that reports whether each is still unreleased.
 *  Empty = clean state. */
class RangeLedger {
    private val entries = ConcurrentLinkedQueue<Pair<String, () -> String?>>()

    fun register(owner: String, check: () -> String?) { entries.add(owner to check) }

    /** "owner: [reason]" per resource whose check reports it still unowned. */
    fun unresolved(): List<String> = entries.mapNotNull { (owner, check) ->
        val state = try { check() } catch (e: Exception) { "unreadable ${e.javaClass.simpleName}" }
        // A null check means released. A throwing check still counts, with its exception type.
        state?.let { "$owner: $it" }
    }

}
