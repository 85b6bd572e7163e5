package video.pose.app.support

/**
 * A turn's origin, with the name it carries on the wire.
 */
enum class SupportRole(val wire: String) {
    USER("user"),
    ASSISTANT("assistant"),
    ACTION("action"),
    SYSTEM("system");

    companion object {
        /**
         * Returns null for a null or unknown wire name.
         */
        fun of(wire: String?): SupportRole? = entries.firstOrNull { it.wire == wire }
    }
}
