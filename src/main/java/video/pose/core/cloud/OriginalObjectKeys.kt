package video.pose.core.cloud

import video.pose.core.media.AssetKind

/**
 * The deterministic object key for an original asset, and the owner prefix it lives under.
 *
 * The owner and stream id segments are validated so a key cannot leave its owner's prefix.
 */
object OriginalObjectKeys {

    private val SEGMENT = Regex("^[A-Za-z0-9_.-]{1,128}$")

    private fun segment(name: String, value: String): String {
        // The pattern admits dots and excludes '/', so refusing "." and ".." keeps the segment
        // inside its parent prefix.
        require(SEGMENT.matches(value) && value != "." && value != "..") { "unsafe $name for an object key" }
        return value
    }

    /** The prefix every object of [owner] lives under. */
    fun prefixFor(owner: String): String = "pose/${segment("owner", owner)}/"

    fun keyFor(owner: String, d: OriginalDescriptor): String {
        val leaf = when (d.kind) {
            AssetKind.INIT -> "init.mp4"
            // Part 42 becomes "00000042.m4s", so keys sort by part up to 99999999. Longer
            // sequences are not truncated.
            AssetKind.PART -> "${checkNotNull(d.partSequence).toString().padStart(8, '0')}.m4s"
        }

        return prefixFor(owner) +
            segment("streamId", d.streamId) + "/" +
            "${d.trackId}/" +
            leaf
    }
}
