package video.pose.core.media

/**
 * One frame's stamp: a generation, then a sequence within it, plus the lower bound
 * taken when the tag was made.
 */
class ProbeTag(
    val generation: Long,
    val seq: Long,
    val lowerNs: Long,
) {
    /**
     * Only generation and sequence appear; the lower bound is left out.
     */
    override fun toString(): String = "pose-probe:$generation/$seq"
}
