package video.pose.core.album

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Comparator

/**
 * The date the album shows for a capture. A capture time is trusted as wall-clock only if it is
 * plausible; otherwise it is uncertain, and a value must still sort deterministically, so a sort key
 * exists for it too.
 */
public class AlbumDisplayDate private constructor(
    private val wallEpochMs: Long?,
    // Elapsed time is only meaningful on the clock that produced it; a rebooted phone has a fresh
    // elapsed origin.
    private val bootId: String?,
    private val elapsedMs: Long?,
) {
    /** Whether this has a trusted date. */
    public val isKnown: Boolean get() = wallEpochMs != null

    /**
     * The calendar day in [zone], or null when the date is not known.
     */
    public fun day(zone: ZoneId): LocalDate? = wallEpochMs?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }

    /** The `HH:mm` clock time in [zone], or null when the date is not known. */
    public fun clock(zone: ZoneId): String? =
        wallEpochMs?.let {
            val time = Instant.ofEpochMilli(it).atZone(zone).toLocalTime()
            // Zero-padded and without seconds, so 9:05:41 in the zone shows as "09:05".
            String.format("%02d:%02d", time.hour, time.minute)
        }

    /**
     * Equality covers all three fields. Two uncertain dates from different boots or elapsed starts
     * are unequal, matching how NEWEST_FIRST tells them apart.
     */
    override fun equals(other: Any?): Boolean =
        other is AlbumDisplayDate &&
            wallEpochMs == other.wallEpochMs &&
            bootId == other.bootId &&
            elapsedMs == other.elapsedMs

    override fun hashCode(): Int = listOf(wallEpochMs, bootId, elapsedMs).hashCode()

    /**
     * Prints only whether the date is known, never the times or boot id.
     */
    override fun toString(): String = if (isKnown) "AlbumDisplayDate(known)" else "AlbumDisplayDate(uncertain)"

    /**
     * NEWEST_FIRST negates times to sort descending. Wall times are bounded and kept elapsed times
     * are non-negative, so negation cannot overflow. Boot ids compare ascending as strings, which
     * keeps one boot's streams together.
     */
    public companion object {
        /** 2020-01-01T00:00:00Z. */
        public const val EARLIEST_PLAUSIBLE_WALL_MS: Long = 1_577_836_800_000L

        /** 2200-01-01T00:00:00Z. */
        public const val LATEST_PLAUSIBLE_WALL_MS: Long = 7_258_118_400_000L

        public val UNCERTAIN: AlbumDisplayDate = AlbumDisplayDate(null, null, null)

        /**
         * A capture time as wall-clock. An untrusted or implausible time is not a display date: it
         * sorts with the uncertain tail.
         */
        public fun ofWallClock(
            wallEpochMs: Long?,
            trusted: Boolean = true,
        ): AlbumDisplayDate {
            // Both bounds are inclusive. An in-range time with trusted = false still yields an
            // uncertain date.
            val plausible =
                wallEpochMs != null && trusted &&
                    wallEpochMs in EARLIEST_PLAUSIBLE_WALL_MS..LATEST_PLAUSIBLE_WALL_MS
            return AlbumDisplayDate(if (plausible) wallEpochMs else null, null, null)
        }

        /**
         * A camera stream's date: the anchor's wall time when the anchor belongs to the stream's boot
         * and the time is plausible. The elapsed start is kept for ordering only when the stream has a
         * boot id and the start is not negative.
         */
        public fun ofCameraStream(
            anchor: CameraDisplayAnchor?,
            streamBootId: String?,
            streamStartedElapsedMs: Long?,
        ): AlbumDisplayDate {
            // An anchor from another boot is ignored, and so is any anchor when the stream has no
            // boot id. Its times came from a different elapsed origin.
            val currentAnchor = anchor?.takeIf { streamBootId != null && it.displayBootId == streamBootId }
            // Without an observed elapsed start, the anchor's elapsed time stands in for it.
            val started = streamStartedElapsedMs ?: currentAnchor?.displayCreatedElapsedMs
            val wall =
                currentAnchor?.displayCreatedWallEpochMs
                    ?.takeIf { it in EARLIEST_PLAUSIBLE_WALL_MS..LATEST_PLAUSIBLE_WALL_MS }
            // The wall time does not depend on the elapsed start. A start from the anchor is also
            // dropped when negative.
            return AlbumDisplayDate(wall, streamBootId, started?.takeIf { streamBootId != null && it >= 0L })
        }

        /**
         * Newest first: known dates sort ahead of uncertain ones, descending by wall time; then by
         * boot id, then descending by elapsed time.
         */
        public val NEWEST_FIRST: Comparator<AlbumDisplayDate> =
            compareBy(
                { it.wallEpochMs == null },
                { -(it.wallEpochMs ?: 0L) },
                { it.bootId == null },
                { it.bootId ?: "" },
                { it.elapsedMs == null },
                { -(it.elapsedMs ?: 0L) },
            )
    }
}
