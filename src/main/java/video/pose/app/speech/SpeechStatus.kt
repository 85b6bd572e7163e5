/*
 * Speech statuses, each with its wire string; of maps an exact wire match back to a status, or
 * else gives null.
 */
package video.pose.app.speech

enum class SpeechStatus(val wire: String) {
    PENDING("pending"),
    READY("ready"),
    EMPTY("empty"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
    ;

    companion object {
        fun of(wire: String): SpeechStatus? = entries.firstOrNull { it.wire == wire }
    }
}
