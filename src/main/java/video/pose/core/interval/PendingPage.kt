/*
 * PendingPage holds one camera's pending rows, split into terminal priority rows and non-terminal
 * commands, plus a cursor for the next page. The constructor checks only the page size and that
 * the cursor is not negative. requireValidFor checks the page against a request. It first applies
 * the shared rules to both lists, then checks that commands ascend from the request cursor, then
 * checks the order of the priority rows by rank.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A page of accepted, receipt-less backend rows for one camera. */
@Serializable
data class PendingPage(
    /** Accepted terminal rows, ordered STOP, END, CLOSE, then by sequence. */
    val priority: List<BackendCommandView>,
    /** Accepted non-terminal rows on this camera, ascending by sequence. */
    val commands: List<BackendCommandView>,
    /** Sequence cursor for the next page. */
    val nextAfter: Long,
    /** True when more rows may remain after [nextAfter]; must make forward progress. */
    val more: Boolean,
) {
    init {
        require(commands.size <= MAX_LIMIT && nextAfter >= 0)
    }

    fun requireValidFor(
        cameraId: String,
        after: Long,
        limit: Int,
        protocols: Set<String> = PROTOCOLS,
    ) {
        require(limit in 1..MAX_LIMIT && after >= 0) { "invalid request" }
        // Keys are collected across both lists, so the same key appearing in priority and in
        // commands also fails.
        val seen = HashSet<Any?>()
        (priority + commands).forEach { view ->
            require(view.cameraId == cameraId) { "pending row for another camera" }
            require(
                view.state == BackendCommandState.ACCEPTED &&
                    view.receipt == null,
            ) { "row is not pending" }
            // A missing or non-string protocolVersion yields null, which no protocol set contains,
            // so the row is rejected.
            require(protocolOf(view) in protocols) { "unsupported protocol" }
            require(seen.add(view.key)) { "duplicate command identity" }
        }
        require(commands.size <= limit) { "page exceeds limit" }
        // Starting from after means the first command must exceed the request cursor; with
        // after=10, sequences 11 then 14 pass, but 10 fails.
        var last = after
        commands.forEach { view ->
            require(view.commandType !in TERMINAL_RANK) { "terminal in commands" }
            require(view.sequence > last) { "pending sequence not ascending" }
            last = view.sequence
        }
        // When commands is empty, this only requires nextAfter to be at least after.
        require(nextAfter >= last) { "commands beyond nextAfter" }
        // With more set, a request resumed from nextAfter must start strictly past the old cursor.
        require(!more || nextAfter > after) { "more without progress" }
        require(priority.size <= PRIORITY_LIMIT) { "priority exceeds its bound" }
        require(priority.all { it.commandType in TERMINAL_RANK }) {
            "non-terminal in priority"
        }
        priority.zipWithNext().forEach { (earlier, later) ->
            val was = TERMINAL_RANK.getValue(earlier.commandType)
            val rank = TERMINAL_RANK.getValue(later.commandType)
            // Rank decides first: STOP at 9 before END at 3 passes, while END 5 followed by END 5
            // fails.
            require(was < rank || (was == rank && earlier.sequence < later.sequence)) {
                "priority out of order"
            }
        }
    }

    companion object {
        /** Upper bound on the number of priority rows. */
        const val PRIORITY_LIMIT = 32

        /** Upper bound on the page size. */
        const val MAX_LIMIT = 128

        /**
         * Membership marks a command type as terminal, and the value gives its position in
         * priority.
         */
        val TERMINAL_RANK: Map<String, Int> =
            mapOf(
                "STOP_CAMERA" to 0,
                "END_INTERVAL" to 1,
                "CLOSE_SESSION" to 2,
            )

        val PROTOCOLS: Set<String> = setOf(
            "recording-intervals-v4",
            "recording-intervals-v4-countdown-short",
            "recording-intervals-v4-target",
            "recording-intervals-e1",
        )

        /**
         * Returns null when the canonical command is not a JSON object; malformed JSON throws from
         * the parser instead.
         */
        private fun protocolOf(view: BackendCommandView): String? =
            ((Json.parseToJsonElement(view.proof.canonicalCommand) as? JsonObject)
                ?.get("protocolVersion") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
    }
}
