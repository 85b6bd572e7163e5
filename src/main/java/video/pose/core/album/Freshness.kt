package video.pose.core.album

/**
 * Whether fetched state is known to be current, or only as of when it was last
 * read.
 */
enum class Freshness {
    FRESH,
    /**
     * A CACHED value may have changed since it was read.
     */
    CACHED,
}
