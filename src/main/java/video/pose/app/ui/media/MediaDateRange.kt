package video.pose.app.ui.media

import java.time.LocalDate
import java.time.ZoneId

/** an explicit inclusive date window. */
data class MediaDateRange(val start: LocalDate, val end: LocalDate) {
    /**
     * Equal start and end are allowed and give a one-day window.
     */
    init { require(!end.isBefore(start)) }

    /** start millis inclusive and end millis exclusive in the supplied zone. */
    fun bounds(zone: ZoneId): Pair<Long, Long> {
        val from = start.atStartOfDay(zone).toInstant().toEpochMilli()
        // Dates before the epoch in this zone are rejected.
        require(from >= 0)
        // Ends at midnight after end, so the whole last day is included.
        return from to end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
