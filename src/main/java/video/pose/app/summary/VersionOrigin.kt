/*
 * Pairs each save origin with a lowercase wire string, and the companion maps a wire string back
 * to its origin.
 */
package video.pose.app.summary

/**
 * 保存来源编码，[wire] 为其字符串形式。
 */
enum class VersionOrigin(val wire: String) {
    AUTO("auto"),

    MANUAL("manual"),

    EDIT("edit"),

    RESTORE("restore"),

    FOLD("fold"),
    ;

    /**
     * The lookup compares strings exactly, so "Auto" or " auto" yields null just like an unknown
     * string.
     */
    companion object {
        /** 未知 wire 时返回 null。 */
        fun of(wire: String): VersionOrigin? = VersionOrigin.entries.firstOrNull { it.wire == wire }
    }
}
