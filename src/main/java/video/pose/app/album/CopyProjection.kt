package video.pose.app.album

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import video.pose.core.media.ReplayCursor
import video.pose.core.media.ReplayDisposition
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayTiming

/**
 * Serializable projection of a copy: its segments, the coverage version, generation and media state
 * it was taken against, and, for combined imports, the follower lane's own projection.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CopyProjection(
    val coverageVersion: Long = 0L,
    val segments: List<CopySegment> = emptyList(),
    val generation: Long = 0L,
    val mediaState: String? = null,
    val listing: String? = null,
    val serverOnly: Boolean = false,
    /** The main lane's wire name; null is treated as "screen". */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val source: String? = null,
    /** Non-null marks a combined import; null = single-lane import. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lanes: List<CopyLane>? = null,
    /** Follower lane projection; its file ordinals are offset by [FOLLOWER_FILES]. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val follower: CopyProjection? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val audioOwner: String? = null,
) {
    companion object {
        /** Ordinal offset of the follower lane's files (combined imports only). */
        const val FOLLOWER_FILES = 100

        /** Wire name of the camera lane. */
        const val CAMERA = "camera"

        /**
         * Fields marked NEVER are still left out when they hold their default. Other fields, nulls
         * included, are always written. Unknown keys are rejected.
         */
        private val json = Json { encodeDefaults = true; explicitNulls = true }

        /** Decodes a projection; null for null or undecodable text. */
        fun decode(text: String?): CopyProjection? {
            if (text == null) return null
            // Malformed text or unknown keys give null instead of throwing.
            return runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
        }
        fun encode(value: CopyProjection): String = json.encodeToString(serializer(), value)
    }

    /** Total parts across the tracks of the main and follower lanes. */
    val parts: Int
        get() = segments.sumOf { segment -> segment.tracks.sumOf { it.parts } } +
            (follower?.parts ?: 0)

    /** This lane's segments followed by the follower lane's segments. */
    val allSegments: List<CopySegment>
        get() = segments + (follower?.segments ?: emptyList())

    /**
     * Keyed on [lanes] alone, so a combined projection may still have no follower.
     */
    val combined: Boolean
        get() = lanes != null

    /**
     * With duplicate ordinals, the first match wins.
     */
    fun segment(ordinal: Int): CopySegment? = segments.find { it.ordinal == ordinal }

    /** File ordinals of the main lane, then the follower lane's offset by [FOLLOWER_FILES]. */
    fun fileOrdinals(): List<Int> =
        segments.map { it.ordinal } + follower?.segments.orEmpty().map { it.ordinal + FOLLOWER_FILES }

    /** Continuation cursor from the last segment, or null when there are no segments. */
    fun cursor(): String? = segments.lastOrNull()?.let { last ->
        ReplayCursor(
            last.ordinal,
            last.video?.lastSeq ?: 0L,
            last.audio?.lastSeq ?: 0L,
        ).toString()
    }

    /**
     * True when [page] belongs to this snapshot's main lane, or names the camera lane and the
     * follower lane applies, and withdraws any segment of that lane.
     */
    infix fun withdrawnBy(page: ReplayManifestPage): Boolean = when {
        mainLane(page) -> withdrawnByLane(page)
        // Reached only when the main lane does not match. A page with no lane always goes to the
        // main lane, and if [source] is "camera" the follower is never checked.
        follower != null && page.sources?.source?.lane?.wire == CAMERA -> follower.withdrawnByLane(page)
        else -> false
    }

    /** Whether [page] names no lane or this snapshot's main lane ("screen" when [source] is null). */
    fun mainLane(page: ReplayManifestPage): Boolean {
        val wire = page.sources?.source?.lane?.wire
        return wire == null || wire == (source ?: "screen")
    }

    /** [withdrawnBy] for a page already bound to this lane. */
    internal fun withdrawnByLane(page: ReplayManifestPage): Boolean = segments.any { segment ->
        val bound = page.bounds.getOrNull(segment.ordinal)
        // A segment is withdrawn when its bound is missing or does not cover it, and one withdrawn
        // segment withdraws the page. Bounds are looked up by position using the segment's
        // ordinal, so an ordinal past the end counts as missing.
        val trustedUnbound = listing == CAMERA && (bound == null ||
            (bound.disposition == ReplayDisposition.UNKNOWN &&
                bound.streamId == segment.streamId &&
                bound.timing != ReplayTiming.UNTRUSTED))
        // On a camera listing, a missing bound or an unknown, matching and trusted one is no withdrawal.
        !trustedUnbound && (bound == null || !bound.covers(segment))
    }
}
