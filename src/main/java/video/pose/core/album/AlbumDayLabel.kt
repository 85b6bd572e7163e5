package video.pose.core.album

import java.time.LocalDate

/**
 * A list section's day label.
 */
public sealed interface AlbumDayLabel {
    /** A calendar day. */
    public data class Day(
        public val date: LocalDate,
    ) : AlbumDayLabel

    /** A day that is not resolved. */
    public data object Unresolved : AlbumDayLabel

    /** Today. */
    public data object Today : AlbumDayLabel

    /** Yesterday. */
    public data object Yesterday : AlbumDayLabel

    /** A date that could not be decided. */
    public data object DateUncertain : AlbumDayLabel
}
