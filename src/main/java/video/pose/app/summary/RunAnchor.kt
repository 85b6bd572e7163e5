package video.pose.app.summary

/**
 * Where a jump lands inside a card. [wire] is the string form; an unknown
 * value parses to null.
 */
enum class RunAnchor(val wire: String) {
    RUN("run"),
    DOC_POINT("docPoint"),
    PARAGRAPH("paragraph"),
    VOICEOVER("voiceover"),
    DEMO("demo"),
    MARK("mark"),
    NOTE("note");

    companion object {
        fun of(wire: String): RunAnchor? = entries.firstOrNull { it.wire == wire }
    }
}
