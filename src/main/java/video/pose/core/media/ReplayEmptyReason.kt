/*
 * Maps wire strings to empty-replay reasons, or null when unknown.
 */
package video.pose.core.media

enum class ReplayEmptyReason(val wire: String) {
    NO_VIDEO("no_video");

    companion object {
        fun of(wire: String): ReplayEmptyReason? = entries.firstOrNull { it.wire == wire }
    }
}
