package video.pose.app.chat

/**
 * What an action does to an entry: [path] is its path segment,
 * [wire] its wire name.
 */
enum class EntryOp(val path: String, val wire: String) {
    DELETE("delete", "delete"),
    RESTORE("restore", "restore"),
    PURGE("purge", "purge");

    companion object {
        /**
         * Null for an unknown wire name; matching is exact and case-sensitive.
         */
        fun of(wire: String): EntryOp? = entries.firstOrNull { it.wire == wire }
    }
}
