package video.pose.app.summary

/**
 * Who spoke a chat row, with its wire value.
 */
enum class ChatRole(val wire: String) {
    /**
     * [of] matches these wire values exactly, case included; a duplicate would hide the later
     * entry.
     */
    USER("user"),
    ASSISTANT("assistant"),
    ACTION("action"),
    ;
    companion object {
        /** The role with the given wire value, or null if none matches. */
        fun of(wire: String): ChatRole? = entries.firstOrNull { it.wire == wire }
    }
}
