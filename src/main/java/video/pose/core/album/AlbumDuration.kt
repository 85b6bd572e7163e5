package video.pose.core.album

/**
 * A whole-second duration for display.
 */
public class AlbumDuration private constructor(
    private val totalSeconds: Long,
) {
    /** `m:ss`, with hours only when the duration reaches them. */
    public fun label(): String {
        val hours = totalSeconds / 3600
        // 3725 s gives 1 h, 2 min, 5 s and shows as "1:02:05". 125 s shows as "2:05".
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }

    override fun equals(other: Any?): Boolean = other is AlbumDuration && totalSeconds == other.totalSeconds

    override fun hashCode(): Int = totalSeconds.hashCode()

    override fun toString(): String = "AlbumDuration"

    /**
     * ofMillis truncates, so 1999 ms is 1 s and shows as "0:01". Null or negative input gives
     * null.
     */
    public companion object {
        /** A millisecond duration at the second boundary; negative values have no duration. */
        public fun ofMillis(ms: Long?): AlbumDuration? = ms?.takeIf { it >= 0 }?.let { AlbumDuration(it / 1000) }
    }
}
