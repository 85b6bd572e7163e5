package video.pose.app.summary

import java.time.LocalDate

/**
 * One citation source, as the chat UI renders it. A source opens its day when
 * [dayStartMs] is set; a web source carries [web] instead.
 */
data class ChatCitation(
    /** Number these claims/sources point at. */
    val n: Int,
    /** The kind of source reported for this citation. */
    val kind: String,
    val title: String,
    /** The start of the day the source lives on, when openable. */
    val dayStartMs: Long? = null,
    /** The day-screen link carrying the source's timestamp, when there is one. */
    val link: DaySummaryLink? = null,
    /** The citation's own excerpt. */
    val sub: String? = null,
    /** The moment this citation points at, when known. */
    val atMs: Long? = null,
    /** Set for a web source. */
    val web: ChatWebSource? = null,
    /** The referenced recording no longer exists. */
    val gone: Boolean = false,
    /** The day this citation lives on. */
    val day: LocalDate? = null,
)
