/*
 * Maps chat stage kinds to and from the strings used on the wire.
 */
package video.pose.app.summary

enum class ChatStageKind(val wire: String) {
    READING("reading"),
    SEARCHING("searching"),
    EDITING("editing"),
    REMEMBERING("remembering"),
    WEB("web"),
    WRITING("writing"),
    ACTING("act");

    companion object {
        /**
         * Unknown strings return null; "look" also maps to READING, besides its own wire value
         * "reading".
         */
        fun of(wire: String): ChatStageKind? = when (wire) {
            "look" -> READING
            else -> entries.firstOrNull { it.wire == wire }
        }
    }
}
