/*
 * Holds compile-time constants only; the two byte caps are products, 512 * 1024 = 524288 and 16 *
 * 1024 = 16384.
 */
package video.pose.app.summary

// Size and count limits of the day-summaries request and response data.
object DaySummariesLimits {
    const val MAX_DAYS = 31
    /**
     * Unlike the other limits, this one is a Long, as the L suffix makes it.
     */
    const val MAX_COUNT = 1_000_000_000L
    const val MAX_LIST = 30
    const val MAX_GROUP = 512

    const val MAX_RESPONSE_BYTES = 512 * 1024
    const val MAX_ERROR_BYTES = 16 * 1024

    const val MAX_TITLE = 160
    const val MAX_OVERVIEW = 1_600
    const val MAX_ZONE = 64
    const val MAX_PERSON_NAME = 80
    const val MAX_PERSON_POINTS = 3
    const val MAX_POINT_TEXT = 400
    const val MAX_POINTS = 10
    const val MAX_PEOPLE = 8
    const val MAX_ACTION_TEXT = 240
    const val MAX_ACTIONS = 5
    const val MAX_ROWS = 2
    const val MAX_LEAD = 160
}
